/*
 * Runs a one-day match poll. On creation it asks a remote API for today's match using a date key
 * such as "Mar 7,Thu", then fills in the two team names and logos while a non-cancelable spinner
 * waits. The user taps a logo to pick a side. The result method then checks the local clock,
 * fetches today's votes, and posts a vote only if the stored number is not among them. Control
 * passes between network callbacks through the Runnable fields loaded, checked and submitted, and
 * each end state shows a dialog whose OK button opens MainActivity.
 */
package com.solnenex.deshisports.deshisports_v2.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.solnenex.deshisports.deshisports_v2.App.AppController;
import com.solnenex.deshisports.deshisports_v2.Class.Save;
import com.solnenex.deshisports.deshisports_v2.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Poll extends AppCompatActivity {
    /**
     * Supplies the voter's number through getP_number for both the duplicate check and the vote
     * post.
     */
    Save save ;

    Calendar calendar ;

    String dayOfTheWeek;
    String Date;
    int thisMonth , thisDay;
    String monthName;

    /**
     * Time snapshot taken when the activity object is built; result replaces it and the three
     * strings below before each check, so these initial values only serve as defaults.
     */
    Date d=new Date();
    /**
     * "hh" yields a 12-hour value from 01 to 12, which is why result also needs the AM/PM marker
     * from format.
     */
    SimpleDateFormat hour=new SimpleDateFormat("hh");
    SimpleDateFormat minute=new SimpleDateFormat("mm");
    SimpleDateFormat format = new SimpleDateFormat("a");
    String current_Hour=hour.format(d);
    String current_Minute=minute.format(d);
    String current_Format=format.format(d);

    /**
     * Callbacks chained by the network listeners: loaded is run by fetchingData, checked by
     * fetchingVotes and submitted by post.
     */
    Runnable loaded, checked, submitted;

    /**
     * Stays 0 until fetchingVotes finds the stored number among today's votes, then becomes 1;
     * nothing resets it, so it stays 1 for the life of this activity.
     */
    int Already_Vote=0;
    /**
     * 0 means no team picked; Button_Team1 or Button_Team2 sets 1 or 2, and result refuses to
     * continue while it is 0.
     */
    int select_team=0;

    /**
     * Team names and logo file names of today's match, filled by fetchingData; P_T1 and P_T2 are
     * appended to the image URL.
     */
    String N_T1,N_T2, P_T1, P_T2;
    ImageView P_Team1 , P_Team2;
    TextView N_Team1 , N_Team2;
    ProgressDialog progressDialog;

    AdView adView;

    //SharedPref
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll);

        //This is sharedPreferences data is coming
        pref = this.getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        editor = pref.edit();

        save= new Save();

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);


        P_Team1=findViewById(R.id.team1);
        P_Team2=findViewById(R.id.team2);

        N_Team1=findViewById(R.id.N_team1);
        N_Team2=findViewById(R.id.N_team2);


        calendar = Calendar.getInstance();

        //log name of day

        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");

        dayOfTheWeek = sdf.format(new Date());


        thisMonth = calendar.get(Calendar.MONTH);


        thisDay = calendar.get(Calendar.DAY_OF_MONTH);

        monthName = calendar.getDisplayName(Calendar.MONTH,Calendar.LONG, Locale.getDefault());

        // Builds the date key used by both requests and the vote; for example month "March", day 7
        // and "Thursday" give "Mar 7,Thu". It needs month and day names of at least three
        // characters.
        Date = (monthName.substring(0, 3) + " " + thisDay +","+dayOfTheWeek.substring(0, 3));

        Log.d("Date--------" , Date);
        // The request goes out before loaded and progressDialog are assigned; this works because
        // Volley delivers the response on the main thread after onCreate has returned.
        fetchingData();
        loaded = new Runnable() {
            @Override
            public void run() {
                Picasso.with(Poll.this).load("http://matchpoll.example/API/image/"+P_T1).into(P_Team1);
                Picasso.with(Poll.this).load("http://matchpoll.example/API/image/"+P_T2).into(P_Team2);

                N_Team1.setText(""+N_T1);
                N_Team2.setText(""+N_T2);
                // Ends the spinner started at the end of onCreate.
                progressDialog.dismiss();

            }
        };
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        // Not cancelable, so the user waits until the match loads or a request error dismisses it.
        progressDialog.setCancelable(false);


    }

    /**
     * Vote button handler; voting closes at 5:30 PM and stays closed until midnight, judged from
     * the clock read fresh at each tap. For example, 7:10 PM gives hour 7 and PM and hits the
     * first branch, 5:45 PM hits the second, and 5:29 PM or 12:15 PM fall through to the vote
     * path.
     */
    public void result(View view){
        d=new Date();
        current_Hour=hour.format(d);
        current_Minute=minute.format(d);
        current_Format=format.format(d);

        // 12-hour clock: 12 PM is noon, so it must not count as after 5 PM
        if((Integer.parseInt(current_Hour) > 5) && (Integer.parseInt(current_Hour) != 12) && (current_Format.equals("PM"))){

            AlertDialog alertDialog = new AlertDialog.Builder(Poll.this).create();
            alertDialog.setTitle("Vote");
            alertDialog.setMessage("You are not eligible for voting in this time.\nThank You...");

            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(Poll.this, MainActivity.class);
                            startActivity(intent);
                        }
                    });
            alertDialog.show();

        }
        else if((Integer.parseInt(current_Hour) == 5) && (Integer.parseInt(current_Minute) >= 30) && (current_Format.equals("PM"))){

            AlertDialog alertDialog = new AlertDialog.Builder(Poll.this).create();
            alertDialog.setTitle("Vote");
            alertDialog.setMessage("You are not eligible for voting in this time.\nThank You...");

            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(Poll.this, MainActivity.class);
                            startActivity(intent);
                        }
                    });
            alertDialog.show();
        }

        else {
            // With no team chosen nothing is sent; otherwise the path runs fetchingVotes, then
            // checked, then post, then submitted.
            if (select_team == 0) {
                Toast.makeText(Poll.this, "Please select a team.", Toast.LENGTH_SHORT).show();
            } else {

                // checked is assigned just below; the response that runs it arrives later on the
                // main thread, after this method returns.
                fetchingVotes();
                progressDialog.show();
                checked = new Runnable() {
                    @Override
                    public void run() {
                        if (Already_Vote == 0) {
                            // submitted is likewise assigned after post has queued its request,
                            // before that response can be delivered.
                            post();

                            submitted = new Runnable() {
                                @Override
                                public void run() {

                                    progressDialog.dismiss();
                                    AlertDialog alertDialog = new AlertDialog.Builder(Poll.this).create();
                                    alertDialog.setTitle("Vote");
                                    alertDialog.setMessage("Your vote is submitted.\nThank You...");

                                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    Intent intent = new Intent(Poll.this, MainActivity.class);
                                                    startActivity(intent);
                                                }
                                            });
                                    alertDialog.show();
                                }
                            };
                        } else if (Already_Vote == 1) {

                            // The spinner reshown by result is dismissed here, in submitted, or in
                            // an error listener.
                            progressDialog.dismiss();

                            AlertDialog alertDialog = new AlertDialog.Builder(Poll.this).create();
                            alertDialog.setTitle("Vote");
                            alertDialog.setMessage("Sorry you have already done voting.\nThank You...");

                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Intent intent = new Intent(Poll.this, MainActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                            alertDialog.show();
                        }
                    }
                };

            }
        }
    }


    void fetchingVotes(){
        // Requests today's votes, keyed by the same date string, which here is wrapped in single
        // quotes after a space.
        String url = "http://matchpoll.example/API/duplicate_vote.php?date_of_match= '"+(monthName.substring(0,3) +" "+thisDay +","+dayOfTheWeek.substring(0, 3))+"'";

        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("------------------" , String.valueOf(response));
                        // Stops at the first row whose C_number equals the stored number; a row
                        // that fails to parse is logged and skipped, and an empty array leaves
                        // Already_Vote at 0.
                        for(int i=0; i < response.length(); i++){


                            try {
                                JSONObject obj = (JSONObject)response.get(i);

                                String C_number=  obj.getString("C_number");

                                if (C_number.equals(save.getP_number())){
                                    Already_Vote=1;
                                    break;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        // Runs even when rows failed to parse, so a malformed list counts as no
                        // earlier vote.
                        checked.run();

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure checked never runs, so no vote is posted and the user stays on this
                // screen.
                progressDialog.dismiss();
                Toast.makeText(Poll.this, "Error", Toast.LENGTH_SHORT).show();
                VolleyLog.d("Volley Log", error);

            }
        });
        AppController.getInstance().addToRequestQueue(req);
    }

    void fetchingData(){
        String url = "http://matchpoll.example/API/match.php?Date= '"+(monthName.substring(0,3) +" "+thisDay +","+dayOfTheWeek.substring(0, 3))+"'";

        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Each row overwrites the four fields, so when several matches share the
                        // date the last one is shown; an empty array leaves them null and the
                        // labels read "null".
                        for(int i=0; i < response.length(); i++){
                            try {

                                JSONObject obj = (JSONObject)response.get(i);
                                N_T1 = obj.getString("Team_1");
                                N_T2 = obj.getString("Team_2");

                                P_T1= obj.getString("P_Team_1");
                                P_T2= obj.getString("P_Team_2");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        loaded.run();

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // loaded never runs on failure, so this is the only dismissal of the loading
                // spinner in that case.
                progressDialog.dismiss();
                Toast.makeText(Poll.this, "Error", Toast.LENGTH_SHORT).show();
                VolleyLog.d("Volley Log", error);

            }
        });
        AppController.getInstance().addToRequestQueue(req);
    }


    /**
     * Logo click handlers: the chosen logo gets a white background and the other turns dark, so
     * only one looks selected.
     */
    public void Button_Team1(View view){
        select_team=1;
        P_Team1.setBackgroundColor(Color.parseColor("#FFFFFF"));
        P_Team2.setBackgroundColor(Color.parseColor("#37474F"));

    }
    public void Button_Team2(View view){
        select_team=2;
        P_Team2.setBackgroundColor(Color.parseColor("#FFFFFF"));
        P_Team1.setBackgroundColor(Color.parseColor("#37474F"));

    }

    public void post(){
        //Post Method
        String URL="http://matchpoll.example/API/vote.php";

        // Posts the vote as form fields; the server's reply text is shown as a toast before
        // submitted shows the confirmation.
        StringRequest req = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(Poll.this,""+response,Toast.LENGTH_SHORT).show();
                        submitted.run();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure submitted never runs, so no confirmation dialog appears.
                progressDialog.dismiss();
                Toast.makeText(Poll.this,"Error",Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Built when Volley sends the request, so it reads select_team and the team names
                // at that moment.
                Map<String , String > params = new HashMap<>();
                params.put("C_number", save.getP_number());
                params.put("date_of_match", Date);

                // result only reaches post with select_team set to 1 or 2, so the else branch
                // means team 2.
                if(select_team==1){
                    params.put("Team_name", N_T1);
                }
                else{
                    params.put("Team_name", N_T2);
                }
                // Fixed time string, matching the 5:30 PM cutoff enforced in result.
                params.put("Match_time", "5:30 PM");

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(req);

    }


}
