/*
 * Hosts the signed-in screen: a navigation drawer built from the menus and user passed by
 * LoginActivity, and a container that shows one ELearning fragment at a time. onCreate reads the
 * extras, shows the first menu entry, and starts LoadIcons. LoadIcons fills the drawer menu and
 * header, then registers this activity as the item listener. Selecting a drawer item matches its
 * id against each EcMenu code and swaps in a new fragment for that entry's URL, and key presses go
 * to the current fragment first. Logout clears the login flag in Preferences and returns to
 * LoginActivity.
 */
package android.mobile.ais.ecampus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.mobile.ais.ecampus.action.ELearning;
import android.mobile.ais.ecampus.action.PengumumanAkademik;
import android.mobile.ais.ecampus.action.SPMB;
import android.mobile.ais.ecampus.model.EcMenu;
import android.mobile.ais.ecampus.model.User;
import android.mobile.ais.ecampus.util.Constants;
import android.mobile.ais.ecampus.util.Preferences;
import android.mobile.ais.umj.R;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, PengumumanAkademik.OnFragmentInteractionListener, SPMB.OnFragmentInteractionListener, ELearning.OnFragmentInteractionListener {

    Toolbar toolbar;
    NavigationView navigationView;

    SparseArray<EcMenu> menus;
    String server;
    Preferences preferences;
    User user;
    /**
     * The fragment currently shown; onKeyDown forwards key events to it, and onCreate sets it
     * before any key event can arrive.
     */
    ELearning fragment;

    public static final String RTMP_BASE_URL = "rtmp://live.campus.example/live/";
    public static final String SIMPAN_LIVE_BASE_URL = "/resources/elearning/simpan_live/";
    public static final String STOP_LIVE_BASE_URL = "/resources/elearning/stop_live/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Installs a thread policy that permits everything, so disk or network work on the main
        // thread is neither reported nor blocked.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        preferences = new Preferences();
        server = preferences.getServer(getApplicationContext());

        Bundle bundle =getIntent().getExtras();
        // Expects to be started by LoginActivity with both the menu array and the user in the
        // extras.
        menus = bundle.getSparseParcelableArray(Constants.KEY_MAIN_MENU);
        user = bundle.getParcelable(Constants.KEY_USER);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // A null tint list keeps the downloaded icons in their own colours instead of the theme
        // tint.
        navigationView.setItemIconTintList(null);

        // Key 0 is the first menu sent by the server and becomes the start page, so at least one
        // menu entry must be present.
        EcMenu ecm = menus.get(0);
        String urlTarget = ecm.getUrl();
        Log.d("TARGET", "" + urlTarget);
        ELearning fragmentObject = ELearning.newInstance(ecm.getName(),urlTarget);
        fragment = fragmentObject;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container,fragmentObject);
        ft.commit();
        getSupportActionBar().setTitle(ecm.getName());

        // LoadIcons receives the drawer and the data directly and shows a progress dialog while it
        // builds the menu and header.
        LoadIcons icons = new LoadIcons(this, navigationView, menus, user, server);
        icons.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Logout clears only the logged-in flag; the stored credentials are left as they are.
        if (item.getItemId() == R.id.action_logout) {
            Preferences pref = new Preferences();
            pref.setLogin(getApplicationContext(), false);

            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


        /**
         * Runs on whichever thread calls run() and reports through the callback. decodeStream
         * returns null for data it cannot decode, so onFinish may receive null; only an
         * IOException reaches onError.
         */
        public static class GetBitmapTask implements Runnable{
            public interface Callback {
                void onFinish(Bitmap bitmap);

                void onError(Throwable t);
            }
            private final String uri;
            private final Callback callback;

            public GetBitmapTask(final String uri, final Callback callback) {
                this.uri = uri;
                this.callback = callback;
            }

            public void run() {
                try {
                    URL url = new URL(uri);
                    InputStream stream = url.openConnection().getInputStream();
                    Bitmap bmp = BitmapFactory.decodeStream(stream);
                    stream.close();
                    callback.onFinish(bmp);
                } catch (IOException e) {
                    callback.onError(e);
                }
            }
        }

    /**
     * Starts the attendance screen, passing the given meeting id under PERTEMUAN_ID.
     */
    public void openAbsenActivity(String pertemuan) {
        Intent absenIntent = new Intent(getApplicationContext(), AbsenPertemnuanActivity.class);

        Bundle mBundle = new Bundle();
        mBundle.putString(Constants.PERTEMUAN_ID, pertemuan);
        absenIntent.putExtras(mBundle);

        startActivity(absenIntent);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Log.d("Main", "ID : " + id);

        // Drawer item ids are EcMenu codes because LoadIcons used each code as the item id. The
        // loop does not stop at the first match, so with duplicate codes the last match ends up
        // shown. Title-only items carry id 0 and can only match a menu whose code is 0.
        for (int i = 0; i < menus.size(); i++) {
            EcMenu ecm = menus.get(i);
            if (ecm.getCode() == id) {
                String urlTarget = ecm.getUrl();
                Log.d("TARGET",urlTarget);
                ELearning fragmentObject = ELearning.newInstance(ecm.getName(),urlTarget);
                fragment = fragmentObject;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container,fragmentObject);
                ft.commit();
                getSupportActionBar().setTitle(ecm.getName());
            }
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes even when no menu matched, and returning true marks the item as
        // selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    public void openVideoBroadcaster(View view){
        Intent i = new Intent(this, LiveVideoBroadcasterActivity.class);
        startActivity(i);
    }
    public void openVideoPlayer(View view){
        Intent i = new Intent(this, LiveVideoPlayerActivity.class);
        startActivity(i);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the key first; only when it returns false does the default handling
        // run.
        return fragment.myOnKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the drawer menu and header. Every view change is posted through runOnUiThread,
     * because only the main thread may modify views.
     */
    private static class LoadIcons extends AsyncTask<Void, Void, Void> {
        private WeakReference<MainActivity> activityReference;
        ProgressDialog progressDialog;
        NavigationView navigationView;
        SparseArray<EcMenu> menus;
        User user;
        String server;
        Context context;

        LoadIcons(MainActivity context, NavigationView navigationView, SparseArray<EcMenu> menus, User user, String server) {
            activityReference = new WeakReference<>(context);
            this.context = context;
            this.navigationView = navigationView;
            this.menus = menus;
            this.user = user;
            this.server = server;
        }

        @Override
        protected void onPreExecute() {
            Log.d("ICON", "Load icons");
            progressDialog = new ProgressDialog(activityReference.get());
            progressDialog.setMessage("Mohon tunggu sedang memproses..");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The whole menu build runs on the main thread; the nested runOnUiThread calls inside
            // it therefore execute immediately.
            activityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Menu menu = navigationView.getMenu();
                    for (int i = 0; i < menus.size(); i++) {
                        // Entries with no icon URL are added as title-only items with the default
                        // id, so onNavigationItemSelected cannot match them by code.
                        if (menus.get(i).getUrlIcon() != null) {
                            final EcMenu ecMenu = menus.get(i);
                            // Parent 0 marks a top-level entry. One without a URL becomes a
                            // submenu header whose id is its code, so that later children can find
                            // it with findItem.
                            if (ecMenu.getParent() == 0) {
                                if (ecMenu.getUrl() == null) {
                                    menu.addSubMenu(0, ecMenu.getCode(), 0, ecMenu.getName());
                                    final MenuItem subMenuItem = menu.findItem(ecMenu.getCode());
                                    activityReference.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            subMenuItem.setIcon(new BitmapDrawable(context.getResources(), ecMenu.getIcon()));
                                        }
                                    });
                                } else {
                                    menu.add(0, ecMenu.getCode(), 0, ecMenu.getName());
                                    // The item just added is taken as the last one, relying on
                                    // items with equal order being placed after those added
                                    // earlier.
                                    final MenuItem addedItem = menu.getItem(menu.size()-1);
                                    activityReference.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            addedItem.setIcon(new BitmapDrawable(context.getResources(), ecMenu.getIcon()));
                                        }
                                    });
                                }
                            } else {
                                // A child is attached to its parent's submenu only if the parent
                                // appeared earlier in the array; otherwise findItem returns null
                                // and the child is skipped.
                                final MenuItem parentItem = menu.findItem(ecMenu.getParent());
                                if (parentItem != null) {
                                    Log.d("SUB","Try add submenu to " + parentItem.getTitle());
                                    SubMenu subMenu = parentItem.getSubMenu();
                                    Log.d("SUB","sub menu " + subMenu);
                                    final MenuItem childItem = subMenu.add(0, ecMenu.getCode(), 0, ecMenu.getName());
                                    activityReference.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            childItem.setIcon(new BitmapDrawable(context.getResources(), ecMenu.getIcon()));
                                        }
                                    });
                                }
                            }
                        } else {
                            menu.add(menus.get(i).getName());
                        }
                    }
                }
            });

            // The header is the drawer's first header view; its fields are changed only through
            // runOnUiThread.
            View headerView = navigationView.getHeaderView(0);
            final TextView usernameInfo = ((TextView) headerView.findViewById(R.id.username_info));
            final TextView textViewEmail = ((TextView) headerView.findViewById(R.id.textViewEmail));
            final ImageView imageViewProfile = ((ImageView) headerView.findViewById(R.id.imageViewProfile));
            if (usernameInfo != null) {
                activityReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        usernameInfo.setText(user.getNama());
                        String userEmail = user.getEmail();
                        // The email field may hold several addresses separated by commas, and only
                        // the first is shown; for example "a@x,b@y" shows "a@x".
                        if (user.getEmail().contains(",")) {
                            userEmail = user.getEmail().split(",")[0];
                        }
                        textViewEmail.setText(userEmail);
                    }
                });
                // run() is called directly, so the profile image downloads on this background
                // thread and only the resulting bitmap is posted to the UI.
                new GetBitmapTask(user.getUrlProfile(), new GetBitmapTask.Callback() {
                    @Override
                    public void onFinish(final Bitmap bitmap) {
                        if(bitmap!=null){
                            Log.d("BITMAP","bitmamp != null");
                        }
                        activityReference.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageViewProfile.setImageBitmap(bitmap);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable t) {
                        Log.d("BITMAP","Ambil bitmap error");
                    }
                }).run();
            }

            // Registered last, after the menu build and header updates have been posted.
            navigationView.setNavigationItemSelectedListener(activityReference.get());
            return null;
        }
    }
}
