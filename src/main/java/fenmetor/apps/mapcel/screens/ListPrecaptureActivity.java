/*
 * Shows one precapture folio, received in the intent extra "FOLIO", as header labels, a processed
 * toggle, an optional route button and a list of forms. The list comes from scanning the
 * app-private FORMS directory for XML form definitions and matching each folio form's code against
 * them without regard to case. Each match yields a cloned entry, and the entries are sorted by
 * name. Tapping an entry opens ListFormsActivity; when it returns RESULT_OK, the folio is reloaded
 * from PrecaptureDS and setData rebuilds the whole screen.
 */
package fenmetor.apps.mapcel.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.Form;
import fenmetor.apps.mapcel.model.PrecaptureDS;
import fenmetor.apps.mapcel.model.State;

public class ListPrecaptureActivity extends AppCompatActivity {
    ListAdapter _adapter;
    PrecaptureDS.Folio _folio;
    /**
     * Parallel to _mapcel: index i here is the file path of the definition parsed into _mapcel at
     * index i, so both lists must always be filled together.
     */
    ArrayList<String> _paths;
    ArrayList<Form> _mapcel;
    /**
     * The list actually shown; item-click positions index into this list, not into the folio's own
     * form list.
     */
    ArrayList<PrecaptureDS.Form> _forms;
    /**
     * Request code that onActivityResult checks before reloading the folio.
     */
    private final int ACTIVITY_LIST_FORMS = 100;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listprecapture);

        // setData reads _folio throughout, so the caller must supply this extra.
        _folio = (PrecaptureDS.Folio)this.getIntent().getSerializableExtra("FOLIO");

        setData();

        this.setTitle(" Formas");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setLogo(R.mipmap.form_big);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

    }

    /**
     * Builds every view from _folio and runs again after a form returns, so each step sets both
     * branches of any visible state.
     */
    private void setData() {
        // Must run first because getEfectiveForms below reads _mapcel and _paths.
        fillForms();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // The date is always shown in GMT, whatever the device time zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));

        TextView lblNumber = findViewById(R.id.lblNumber);
        TextView lblDate = findViewById(R.id.lblDate);
        TextView lblTotal = findViewById(R.id.lblTotal);
        TextView lblCol1 = findViewById(R.id.lblCol1);
        TextView lblCol2 = findViewById(R.id.lblCol2);
        TextView lblCol3 = findViewById(R.id.lblCol3);
        TextView lblCol4 = findViewById(R.id.lblCol4);
        TextView lblCol5 = findViewById(R.id.lblCol5);
        TextView lblPdi = findViewById(R.id.lblPdi);
        TextView lblAddress = findViewById(R.id.lblAddress);

        lblNumber.setText(String.valueOf(_folio.getOrder()));
        lblDate.setText(format.format(_folio.getDate()));
        // Counts sent forms over the folio's raw form list, not the expanded list; for example 2
        // sent of 5 shows "2/5".
        lblTotal.setText(String.format(Locale.US,"%d/%d", getTotalSent(_folio), _folio.getForms().size()));

        lblCol1.setText(_folio.getColumn1().getValue());
        lblCol2.setText(_folio.getColumn2().getValue());
        lblCol3.setText(_folio.getColumn3().getValue());
        lblCol4.setText(_folio.getColumn4().getValue());

        // Columns 1 and 2 are hidden as a pair only when both are empty; if only column 1 is empty
        // it keeps its weight and shows blank. Columns 3 and 4 pair the same way.
        handleWeight(_folio.getColumn1(), lblCol1,(_folio.getColumn1().getValue().isEmpty() && _folio.getColumn2().getValue().isEmpty()));
        handleWeight(_folio.getColumn2(), lblCol2,(_folio.getColumn1().getValue().isEmpty() && _folio.getColumn2().getValue().isEmpty()));
        handleWeight(_folio.getColumn3(), lblCol3,(_folio.getColumn3().getValue().isEmpty() && _folio.getColumn4().getValue().isEmpty()));
        handleWeight(_folio.getColumn4(), lblCol4,(_folio.getColumn3().getValue().isEmpty() && _folio.getColumn4().getValue().isEmpty()));

        lblPdi.setText(getString(R.string.listprecapture_pdilabel, _folio.getPdiConfim(), _folio.getPdiCode(), _folio.getPdiName()));
        lblAddress.setText(_folio.getPdiAddress());

        // Column 5 has no width handling; it is shown or hidden only by whether its value is
        // empty.
        if (_folio.getColumn5().getValue().isEmpty()) {
            lblCol5.setText("");
            lblCol5.setVisibility(View.GONE);
        } else {
            lblCol5.setText(_folio.getColumn5().getValue());
            lblCol5.setVisibility(View.VISIBLE);
        }

        ImageView imgProcessed = findViewById(R.id.imgProcessed);
        Button btnProcessed = findViewById(R.id.btnProcessed);

        // The button text names the action a tap will perform, so it is the opposite of the
        // current state.
        if (!_folio.isProcessed()) {
            btnProcessed.setText(getString(R.string.listprecapture_markProcess));
            imgProcessed.setImageResource(android.R.color.transparent);
        } else {
            btnProcessed.setText(getString(R.string.listprecapture_unmarkProcess));
            imgProcessed.setImageResource(R.mipmap.processed);
        }
        btnProcessed.setOnClickListener((v)-> handleProcessed());

        Button btnRoute = findViewById(R.id.btnRoute);
        // Both coordinates must be non-zero, so a point with exactly one zero coordinate also
        // hides the button.
        if (_folio.getPdiLatitude() != 0.0 && _folio.getPdiLongitude() != 0.0) {
            btnRoute.setVisibility(View.VISIBLE);
            btnRoute.setOnClickListener((v) ->
            {
                // Locale.US keeps a dot as the decimal separator so the geo URI parses. With %f
                // each coordinate is written with six decimals.
                String uri = String.format(Locale.US, "geo:0,0?q=%f,%f", _folio.getPdiLatitude(), _folio.getPdiLongitude());
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
            });
        } else
            btnRoute.setVisibility(View.GONE);

        _forms = getEfectiveForms(_folio.getForms());
        // A new adapter is made on each call, so a reload after returning from a form rebinds the
        // list.
        _adapter = new ListAdapter(this, _forms);

        ListView lvItems = findViewById(R.id.lvItems);
        lvItems.setAdapter(this._adapter);
        lvItems.setOnItemClickListener((parent, view, position, id) -> handleFormSelected(position));
    }

    /**
     * The stored flag is written as the negation of the current local value before the local copy
     * flips. Swapping these two lines would write the old value back.
     */
    private void handleProcessed() {
        PrecaptureDS ds = new PrecaptureDS(this);
        ds.open();
        ds.setFolioProcessed(_folio.getId(), !_folio.isProcessed());
        _folio.setProcessed(!_folio.isProcessed());
        ds.close();

        // Mirrors the branch in setData so the view matches the new state.
        ImageView imgProcessed = findViewById(R.id.imgProcessed);
        Button btnProcessed = findViewById(R.id.btnProcessed);
        if (!_folio.isProcessed()) {
            imgProcessed.setImageResource(android.R.color.transparent);
            btnProcessed.setText(getString(R.string.listprecapture_markProcess));
        } else {
            imgProcessed.setImageResource(R.mipmap.processed);
            btnProcessed.setText(getString(R.string.listprecapture_unmarkProcess));
        }
    }

    /**
     * Turns a column width given in percent into a LinearLayout weight with zero base width; for
     * example, width 30 gives weight 0.3. It never sets VISIBLE itself, so callers reset
     * visibility when a view may already be GONE.
     */
    private static void handleWeight(PrecaptureDS.Column column, TextView textView, boolean error) {
        if (error || column.getWidth() == 0)
            textView.setVisibility(View.GONE);
        else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (column.getWidth() / 100f));
            textView.setLayoutParams(params);
        }
    }

    /**
     * Entries with id 0 ignore taps; the adapter shows them with the recapture label.
     */
    private void handleFormSelected(int index) {
        if (_forms.get(index).getId()!=0) {
            // The state is loaded for every form, because it is also passed on in the intent.
            State state = State.Load(getApplicationContext());

            if (_forms.get(index).isCheckinOnly()) {
                boolean existsCheckin = false;
                boolean numberCheckin = false;
                // activity 4 is a check-in event
                if (state.getCurrentEventData() != null && state.getCurrentEventData().getActivity() == 4) {
                    existsCheckin = true;
                    // The check-in's code must match the folio's PDI code, ignoring case.
                    if (state.getCurrentEventData().getCode().equalsIgnoreCase(_folio.getPdiCode()))
                        numberCheckin = true;
                }
                // A missing check-in and a check-in for a different PDI show the same message.
                if (!existsCheckin) {
                    messageBox("Para capturar la forma '" + _forms.get(index).getName() + "' es necesario que inicie una " +
                            "transacción (Check-in) con el código de PDI: '" + _folio.getPdiCode() + "'.");
                    return;
                }
                if (!numberCheckin) {
                    messageBox("Para capturar la forma '" + _forms.get(index).getName() + "' es necesario que inicie una " +
                            "transacción (Check-in) con el código de PDI: '" + _folio.getPdiCode() + "'.");
                    return;
                }
            }

            // Passes the precapture form id together with the matched definition's id and file
            // path.
            Intent i = new Intent(this, ListFormsActivity.class);
            i.putExtra("STATE", state);
            i.putExtra("PRECAP_FORM_ID", _forms.get(index).getId());
            i.putExtra("PRECAP_MAPCEL_ID", _forms.get(index).getMapcelFormId());
            i.putExtra("PRECAP_PATH", _forms.get(index).getPath());
            startActivityForResult(i, ACTIVITY_LIST_FORMS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_LIST_FORMS && resultCode == Activity.RESULT_OK) {
            PrecaptureDS ds = new PrecaptureDS(this);
            ds.open();
            _folio = ds.getFolioById(_folio.getId());
            ds.close();
            setData();
        }
    }

    /**
     * Not cancelable, so only the OK button closes the dialog.
     */
    private void messageBox(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }



    /**
     * Both lists are recreated on each call, so repeated setData calls do not duplicate
     * definitions.
     */
    private void fillForms() {
        _mapcel = new ArrayList<>();
        _paths = new ArrayList<>();
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File dir = cw.getDir("FORMS", Context.MODE_PRIVATE);
        if (dir.exists()) {
            // The suffix check is case-sensitive. listFiles returns null on an I/O failure, and
            // the check below then skips the loop.
            File[] files = dir.listFiles((f, name) -> name.endsWith(".xml"));
            if (files!=null) {
                for (File son : files) {
                    // Adding to both lists in the same iteration keeps their indexes aligned.
                    _mapcel.add(Form.Parse(son.getPath()));
                    _paths.add(son.getPath());
                }
            }
        }
    }

    /**
     * One folio form can expand into several entries when several definitions share its code, or
     * disappear when none match. For example, code "A" with two definition files of code "a"
     * yields two clones. Each clone keeps the folio form's own data and takes the name, path,
     * definition id and check-in flag from the definition.
     */
    private ArrayList<PrecaptureDS.Form> getEfectiveForms(ArrayList<PrecaptureDS.Form> forms) {
        ArrayList<PrecaptureDS.Form> list = new ArrayList<>();
        for (PrecaptureDS.Form item : forms){
            ArrayList<FormFound> found = findFormByCode(item.getCode());
            for (FormFound one : found) {
                PrecaptureDS.Form form = item.clone();
                form.setName(one.getName());
                form.setPath(one.getPath());
                form.setMapcelFormId(one.getId());
                form.setCheckinOnly(one.isCheckinOnly());
                list.add(form);
            }
        }
        // File order from listFiles is not fixed, so sorting by name gives a stable display order.
        Collections.sort(list, new PrecaptureDS.Form.NameComparator());
        return list;
    }

    /**
     * Scans by index so that _paths.get(i) supplies the path of the same definition.
     */
    private ArrayList<FormFound> findFormByCode(String code) {
        ArrayList<FormFound> list = new ArrayList<>();
        for(int i = 0; i < _mapcel.size(); i++) {
            if (_mapcel.get(i).getCode().equalsIgnoreCase(code))
                list.add(new FormFound(_mapcel.get(i).getId(), _mapcel.get(i).getCode(), _mapcel.get(i).getName(), _mapcel.get(i).isCheckinOnly(), _paths.get(i)));
        }
        return list;
    }

    /**
     * Counts forms whose sent flag is set; an empty form list gives 0.
     */
    private int getTotalSent(PrecaptureDS.Folio folio) {
        int total = 0;
        for (PrecaptureDS.Form item : folio.getForms())
            if (item.isSent()) total++;
        return total;
    }


    /**
     * Renders each expanded form entry, reusing a recycled row when the list provides one.
     */
    public static class ListAdapter extends ArrayAdapter<PrecaptureDS.Form> {
        private final Activity _context;
        public final ArrayList<PrecaptureDS.Form> _items;

        public ListAdapter(Activity context, ArrayList<PrecaptureDS.Form> items) {
            super(context, R.layout.listprecapture_item, items);
            this._context = context;
            this._items = items;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row may carry the previous item's visibility and drawable, so both
            // branches below set every label.
            if (view == null) {
                LayoutInflater inflater = _context.getLayoutInflater();
                view = inflater.inflate(R.layout.listprecapture_item, parent, false);
            }
            TextView lblCol1 = view.findViewById(R.id.lblCol1);
            TextView lblCol2 = view.findViewById(R.id.lblCol2);
            TextView lblCol3 = view.findViewById(R.id.lblCol3);
            TextView lblCol4 = view.findViewById(R.id.lblCol4);
            TextView lblOther = view.findViewById(R.id.lblOther);

            PrecaptureDS.Form current = _items.get(position);
            // Non-zero ids show the folio columns and the form name. Id 0 shows only the recapture
            // label.
            if (current.getId() != 0) {
                lblCol1.setVisibility(View.VISIBLE);
                lblCol2.setVisibility(View.VISIBLE);
                lblCol3.setVisibility(View.VISIBLE);
                lblCol4.setVisibility(View.VISIBLE);
                lblOther.setVisibility(View.VISIBLE);

                lblCol1.setText(current.getColumn1().getValue());
                lblCol2.setText(current.getColumn2().getValue());
                lblCol3.setText(current.getColumn3().getValue());
                lblCol4.setText(current.getColumn4().getValue());
                lblOther.setText("");
                lblOther.setText(current.getName());

                // A trailing icon marks forms already sent.
                if (current.isSent())
                    lblOther.setCompoundDrawablesWithIntrinsicBounds(0,0, R.mipmap.processed,0);
                else
                    lblOther.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

                // Same pairing rule as in the header: a pair of columns is hidden only when both
                // values are empty.
                handleWeight(current.getColumn1(), lblCol1,(current.getColumn1().getValue().isEmpty() && current.getColumn2().getValue().isEmpty()));
                handleWeight(current.getColumn2(), lblCol2,(current.getColumn1().getValue().isEmpty() && current.getColumn2().getValue().isEmpty()));
                handleWeight(current.getColumn3(), lblCol3,(current.getColumn3().getValue().isEmpty() && current.getColumn4().getValue().isEmpty()));
                handleWeight(current.getColumn4(), lblCol4,(current.getColumn3().getValue().isEmpty() && current.getColumn4().getValue().isEmpty()));

            } else {
                // Text is cleared before hiding so a recycled row shows nothing stale if it
                // becomes visible again.
                lblCol1.setText("");
                lblCol2.setText("");
                lblCol3.setText("");
                lblCol4.setText("");
                lblOther.setText(R.string.listprecapture_recapturarForma);
                lblOther.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

                lblCol1.setVisibility(View.GONE);
                lblCol2.setVisibility(View.GONE);
                lblCol3.setVisibility(View.GONE);
                lblCol4.setVisibility(View.GONE);
                lblOther.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }


    /**
     * Carries one matched definition's id, code, name and check-in flag together with the file
     * path it was parsed from.
     */
    private static class FormFound {
        private int _id;
        private String _code;
        private String _name;
        private boolean _checkinOnly;
        private String _path;

        public FormFound(int id , String code, String name, boolean checkinOnly, String path) {
            this._id = id;
            this._code = code;
            this._name = name;
            this._checkinOnly = checkinOnly;
            this._path = path;
        }

        public int getId() {
            return _id;
        }

        public void setId(int id) {
            this._id = id;
        }

        public String getCode() {
            return _code;
        }

        public void setCode(String code) {
            this._code = code;
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            this._name = name;
        }

        public String getPath() {
            return _path;
        }

        public void setPath(String path) {
            this._path = path;
        }

        public boolean isCheckinOnly() {
            return _checkinOnly;
        }

        public void setCheckinOnly(boolean checkinOnly) {
            this._checkinOnly = checkinOnly;
        }
    }
}
