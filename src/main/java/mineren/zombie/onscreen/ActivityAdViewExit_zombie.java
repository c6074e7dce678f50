/*
 * Shows an exit confirmation screen with a grid of promoted apps and a privacy-policy link. On
 * creation it reads the exit ad list cached in ActivityStart_zombie.AdData. If that list is empty,
 * a background task posts this app's package name to the ad service, parses the JSON reply into
 * the shared list, and then draws the grid on the main thread. Tapping a cell starts a background
 * click-count request and opens that app's store page. Yes broadcasts a close action and finishes,
 * No only finishes, and Back is ignored.
 */
package mineren.zombie.onscreen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAdViewExit_zombie extends Activity implements View.OnClickListener {

    Button btnYes,btnNo;
    TextView txt_privacyPolicy,txt_nav;
    ListView listView;
    RecyclerView ad_exit_recycle_view;
    ArrayList<ActivityStart_zombie.AdData> arrAdData = new ArrayList<>();
    /**
     * Base address of the ad service; the fetch and click-count endpoint names are appended to it.
     */
    public static final String HOST_URL = "http://adservice.example/prank_adservice/";
    /**
     * Set on the background thread from the reply's success field; only the value 1 lets the data
     * array be parsed.
     */
    int success = 0;
    /**
     * Kept so the inner classes and the background work can reach the activity for intents and the
     * package name.
     */
    private Context mContext;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, so this has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.adview_layout_exit);
        mContext = this;
        // Calls the class's own no-argument overload, which looks up views in the layout set just
        // above and starts ad loading.
        setContentView();
    }
    private void setContentView(){

        txt_nav = findViewById(R.id.txt_nav);
        txt_privacyPolicy = findViewById(R.id.txt_exit_privacy);
        // The policy constant holds HTML, so it is parsed into styled text before it is displayed.
        Spanned Text = Html.fromHtml(MineRen_Const.PRIVACY_POLICY);
        txt_privacyPolicy.setTextColor(Color.WHITE);
        txt_privacyPolicy.setText(Text);
        txt_privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ActivityPrivacyPolicy_zombie.class);
                // CLEAR_TOP brings an existing policy screen in the task forward and clears
                // anything above it, instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        btnYes = findViewById(R.id.btnyes);
        btnNo = findViewById(R.id.btnno);
        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);
        arrAdData = ActivityStart_zombie.AdData.getArrAdDataExit();
        // A cached list is drawn at once with no network call; an empty one starts the fetch, and
        // the fetch's completion calls showAd.
        if(arrAdData.size()>0){
            showAd();
        }else {
            new AdDataExitFetch().execute();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnyes:
                // Any receiver registered for the ACTION_CLOSE action is notified before this
                // screen ends.
                Intent myIntent = new Intent("ACTION_CLOSE");
                sendBroadcast(myIntent);
                finish();
                break;
            case R.id.btnno:
                finish();
                break;
        }
    }
    @Override
    public void onBackPressed() {
        // Back is ignored; the user has to choose yes or no.
    }
    private void callWhenAdNotVisible(){
    }
    private void showAd(){

        // Rereads the shared list, because after a fetch the parsed results are what AdData holds.
        arrAdData = ActivityStart_zombie.AdData.getArrAdDataExit();
        boolean isAdVisible = arrAdData.size()>0;
        if(isAdVisible){
            ad_exit_recycle_view = findViewById(R.id.ad_exit_recycle_view);
            ad_exit_recycle_view.setHasFixedSize(true);
            // Freezing turns off layout passes and scrolling for the grid.
            ad_exit_recycle_view.setLayoutFrozen(true);
            // Three columns filled row by row from the top; for example, 7 ads give rows of 3, 3
            // and 1.
            GridLayoutManager llm = new GridLayoutManager(this, 3);
            llm.setOrientation(GridLayoutManager.VERTICAL);
            ad_exit_recycle_view.setLayoutManager(llm);

            AdViewAdapter adViewAdapter = new AdViewAdapter(mContext,arrAdData);
            ad_exit_recycle_view.setAdapter(adViewAdapter);
            ItemClickSupport.addTo(ad_exit_recycle_view).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                    // The position indexes the same list the adapter draws, so the tapped cell
                    // maps to its own package name.
                    gotoAppStore(arrAdData.get(position).getApp_name(), arrAdData.get(position).getPackage_name());
                }
            });
        }else{
            callWhenAdNotVisible();
        }
    }
    /**
     * Runs the blocking fetch off the main thread, then calls showAd on the main thread, where
     * view work is allowed. If the fetch fails, the list stays empty and showAd draws nothing.
     */
    private class AdDataExitFetch extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            getAdDataExit();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showAd();
        }
    }
    /**
     * Binds each ad to an inflated exit cell: the icon URL is loaded through Picasso and the app
     * name is set at text size 12.
     */
    public class AdViewAdapter extends RecyclerView.Adapter<AdViewHolderView> {
        int layoutResourceId;
        Context context;
        ArrayList<ActivityStart_zombie.AdData> data = new ArrayList<>();
        public AdViewAdapter(){}
        public AdViewAdapter(Context mContext,ArrayList<ActivityStart_zombie.AdData> arrAdDataExit){
            this.data=arrAdDataExit;
            this.context=mContext;
        }
        @Override
        public AdViewHolderView onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adview_listitem_exit, parent, false);
            AdViewHolderView viewHolder = new AdViewHolderView(v);
            return viewHolder;
        }
        @Override
        public void onBindViewHolder(AdViewHolderView holder, int position) {

            ActivityStart_zombie.AdData adData = data.get(position);
            Picasso.with(mContext).load(adData.getApp_icon())
                    .into(holder.appicon);
            holder.appname.setText(adData.getApp_name());
            holder.appname.setTextSize(12);
        }
        @Override
        public int getItemCount() {
            return data.size();
        }
    }
    /**
     * Blocking POST that reports a click with this app's package, the clicked package and ad type
     * 2 for the exit screen. Protocol and I/O errors are swallowed, so a failed count goes
     * unnoticed. Its only caller is UpdateCounter, which keeps the network I/O off the main
     * thread.
     */
    private void updateCounter(String clickedpackagename) {
        String adurl = HOST_URL+"updatecount.php";
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(adurl);
        String result = null;
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("frompackagename",mContext.getPackageName()));
            nameValuePairs.add(new BasicNameValuePair("clickedpackagename",clickedpackagename));
            nameValuePairs.add(new BasicNameValuePair("adtype","2"));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            result = EntityUtils.toString(response.getEntity());
            Log.i("Response : ", "" + result);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
    }
    /**
     * Background wrapper that takes the clicked package name as its first argument, so counting
     * never blocks the store launch.
     */
    private class UpdateCounter extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... clickedpackagename) {

            updateCounter(clickedpackagename[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }
    private void gotoAppStore(String appname, String packagename) {
        // The count is started first and runs on its own; the store intent below does not wait for
        // it.
        new UpdateCounter().execute(packagename);
        try {
            //To go directly to android market application
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + packagename)));
        } catch (ActivityNotFoundException e) {
            //To go to android market website.
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + packagename)));
        }
    }
    /**
     * Blocking POST of this app's package name to the exit-ad endpoint. The reply must be a JSON
     * object with success and, when success is 1, a data array of objects with app_name, app_desc,
     * package_name and app_icon. A missing key throws JSONException, which ends parsing and keeps
     * the entries already added. Failures leave the list as it was.
     */
    private void getAdDataExit() {
        String adurl = HOST_URL+"getadexit.php";
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(adurl);
        String result = null;
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("packagename", mContext.getPackageName()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            result = EntityUtils.toString(entity);
            Log.i("Response : ", "" + result);

            JSONObject jsonObject = new JSONObject(result);
            success = jsonObject.getInt("success");
            if (success == 1) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    String app_name = jsonObject1.getString("app_name");
                    String app_desc = jsonObject1.getString("app_desc");
                    String package_name = jsonObject1.getString("package_name");
                    String app_icon = jsonObject1.getString("app_icon");

                    ActivityStart_zombie.AdData adData = new ActivityStart_zombie.AdData();
                    adData.setApp_name(app_name);
                    adData.setPackage_name(package_name);
                    adData.setApp_icon(app_icon);
                    // Appends to the list that was read from AdData, so new entries are added
                    // after any it already held.
                    arrAdData.add(adData);
                    // Stores the list back after each entry, so the showAd that follows sees every
                    // entry parsed so far.
                    ActivityStart_zombie.AdData.setArrAdDataExit(arrAdData);
                }
            }

        } catch (ClientProtocolException e) {
        } catch (IOException | JSONException e) {
        }
    }
}
