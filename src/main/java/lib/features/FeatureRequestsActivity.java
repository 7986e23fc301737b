/*
 * Shows the feature requests fetched from the server and lets the user vote on one or submit a new
 * one, reloading the list after either. onCreate applies the theme, inflates the layout, starts
 * the asynchronous load and sets up the toolbar. load builds an adapter on the UI thread from
 * FeaturesApi.getAll. Votes go through Feature.vote, which records the vote locally before sending
 * it, and new entries go through FeaturesApi.add from a dialog opened from the menu. Both calls
 * read Feature.Context, so Feature.initialize must have run before this screen.
 */
package lib.features;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import java.util.List;

import lib.theme.Theme;

public class FeatureRequestsActivity extends AppCompatActivity {
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views
        // pick it up.
        Theme.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature_requests);

        listView = (ListView) findViewById(R.id.list_view);
        // The fetch is asynchronous, so the toolbar setup below runs first and the adapter is
        // attached later on the UI thread.
        load();

        //toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // This is null when no toolbar view exists and the theme supplies no action bar, hence the
        // check.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Theme.getThemeColor(this, R.attr.colorPrimary)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Each call fetches the whole list again and replaces the adapter, so vote counts and new
     * entries appear after an action. The continuation runs on the UI thread because it touches
     * views.
     */
    void load(){
        FeaturesApi.getAll().continueWith(new Continuation<List<Feature>, Object>() {
            @Override
            public Object then(Task<List<Feature>> task) throws Exception {
                final List<Feature> features = task.getResult();
                // Task.getResult is null when the request faulted or the body was empty, and the
                // current adapter is then left in place.
                if (features != null){

                    // The ArrayAdapter's own item list stays empty. getCount and getView are
                    // overridden to read from the captured features list instead.
                    ArrayAdapter arrayAdapter = new ArrayAdapter<String>(FeatureRequestsActivity.this, R.layout.item_feature){
                        @NonNull
                        @Override
                        public View getView(final int position, View view, ViewGroup parent) {
                            // A new row is inflated each time and the recycled view is ignored, so
                            // no row keeps an old listener or status text.
                            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feature, parent, false);
                            Feature feature = features.get(position);

                            // A null status leaves the status view with whatever its layout sets.
                            if (feature.status != null){
                                ((TextView)view.findViewById(R.id.text_status)).setText(feature.status);
                            }

                            ((TextView)view.findViewById(R.id.text_info)).setText(feature._id);
                            ((TextView)view.findViewById(R.id.text_votes)).setText(feature.votes + "");

                            view.findViewById(R.id.button_vote).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The continuation ignores the task's result. A repeat vote,
                                    // where the task is false without any request, and a failed
                                    // request both still show the thanks and reload.
                                    Feature.vote(features.get(position)).continueWith(new Continuation() {
                                        @Override
                                        public Object then(Task task) throws Exception {
                                            Toast.makeText(FeatureRequestsActivity.this, "Thanks! The more votes a feature gets, the more likely it will be implemented.", Toast.LENGTH_LONG).show();
                                            load();

                                            return null;
                                        }
                                    });
                                }
                            });

                            return view;
                        }

                        @Override
                        public int getCount() {
                            // The count comes from the fetched list because the adapter holds no
                            // items itself.
                            return features.size();
                        }
                    };

                    listView.setAdapter(arrayAdapter);
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_features, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // After opening the dialog, the add action still falls through to the superclass. Only
        // home returns true here.
        if (id == R.id.action_add) {
            openAddDialog();
        }
        else if (id == android.R.id.home) {
            // Home closes this screen rather than navigating to a declared parent.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void openAddDialog(){
        // It is inflated with a null parent because the dialog provides the container. The view is
        // final so that the click handler can read the text field.
        final View view = getLayoutInflater().inflate(R.layout.dialog_feature_add, null);
        final AlertDialog dialog = new AlertDialog.Builder(FeatureRequestsActivity.this)
                .setCancelable(true)
                .setView(view)
                .create();

        view.findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String info = ((EditText)view.findViewById(R.id.text_feature)).getText().toString();
                // Blank or whitespace-only input sends nothing and keeps the dialog open. Other
                // input is sent untrimmed.
                if (!info.trim().equals("")){
                    FeaturesApi.add(info, "submitted").continueWith(new Continuation<Boolean, Object>() {
                        @Override
                        public Object then(Task<Boolean> task) throws Exception {
                            // On failure no message or reload happens, but the dialog is dismissed
                            // in both cases.
                            if (!task.isFaulted()){
                                Toast.makeText(FeatureRequestsActivity.this, "Thanks! The more votes a feature gets, the more likely it will be implemented.", Toast.LENGTH_LONG).show();
                                load();
                            }

                            dialog.dismiss();

                            return null;
                        }
                    });
                }

            }
        });
        dialog.show();
    }
}
