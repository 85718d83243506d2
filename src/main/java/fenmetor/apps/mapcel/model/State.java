/*
 * Holds the app's current event, its queue of records, and its in-building flag, event id and
 * location, and persists them with Java serialization. One write and read pair serves both Clone,
 * which round-trips through a byte array, and Save and Load, which go through State.dat. Each
 * field, and everything it holds, must therefore stay Serializable. Save and Load turn failures
 * into a log line, while Clone turns them into an IllegalStateException.
 */
package fenmetor.apps.mapcel.model;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import fenmetor.apps.mapcel.logic.Logger;

/**
 * The app's state: the current event, the records waiting to be sent and the building the user
 * is in. It is kept in the file State.dat of the app's files dir.
 */
public class State implements Serializable {

    private static final String FILE_NAME = "State.dat";

    private DataHolder _currentEventData;
    /**
     * Starts empty for a new State, while a loaded or cloned state carries the list it was saved
     * with. getDataToSend hands out this list itself, so callers add and clear records in place.
     */
    private ArrayList<DataHolder> _dataToSend = new ArrayList<>();
    private boolean _insideBuilding;
    private String _buildingEventId;
    private Location _buildingLocation;

    public DataHolder getCurrentEventData() {
        return _currentEventData;
    }

    public void setCurrentEventData(DataHolder currentEventData) {
        _currentEventData = currentEventData;
    }

    public ArrayList<DataHolder> getDataToSend() {
        return _dataToSend;
    }

    public boolean isInsideBuilding() {
        return _insideBuilding;
    }

    public void setInsideBuilding(boolean insideBuilding) {
        _insideBuilding = insideBuilding;
    }

    public String getBuildingEventId() {
        return _buildingEventId;
    }

    public void setBuildingEventId(String buildingEventId) {
        _buildingEventId = buildingEventId;
    }

    public Location getBuildingLocation() {
        return _buildingLocation;
    }

    public void setBuildingLocation(Location buildingLocation) {
        _buildingLocation = buildingLocation;
    }

    /**
     * A deep copy: nothing changed in the clone reaches this state.
     */
    public State Clone() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(this, bytes);
            return read(new ByteArrayInputStream(bytes.toByteArray()));
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void Save(Context context) {
        // Each save replaces the whole of State.dat in the app's files dir with one serialized
        // object.
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME))) {
            write(this, out);
        } catch (IOException e) {
            Logger.AppendLog("Cannot save state: " + e);
        }
    }

    /**
     * The saved state, or a new one when none is saved or it cannot be read.
     */
    public static State Load(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                return read(in);
            } catch (IOException | ClassNotFoundException e) {
                // A file whose bytes do not deserialize into the current State class fails here
                // and yields a new, empty state.
                Logger.AppendLog("Cannot load state: " + e);
            }
        }
        return new State();
    }

    private static void write(State state, OutputStream out) throws IOException {
        ObjectOutputStream stream = new ObjectOutputStream(out);
        stream.writeObject(state);
        // The ObjectOutputStream buffers, so flushing is what pushes the bytes into out before
        // Clone reads the byte array or Save closes the file. The stream itself is left open, and
        // the caller closes out.
        stream.flush();
    }

    private static State read(InputStream in) throws IOException, ClassNotFoundException {
        // The cast assumes the stream's first object is a State.
        return (State) new ObjectInputStream(in).readObject();
    }
}
