/*
 * Shows a list of news items fetched over HTTP and opens the poll screen from a button. onCreate
 * binds a NewsAdapter to the parallel lists Title and Image, then fetchingData queues a Volley
 * request through AppController's shared queue. On success the listener appends each object's
 * Title and Image and tells the adapter to redraw; on failure it shows an "Error" toast and logs
 * the error.
 */
package com.solnenex.deshisports.deshisports_v2.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.solnenex.deshisports.deshisports_v2.Adapter.NewsAdapter;
import com.solnenex.deshisports.deshisports_v2.App.AppController;
import com.solnenex.deshisports.deshisports_v2.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Index i of Title and Image together describe one news item; both lists are filled only by
     * the success listener below.
     */
    ArrayList<String> Title = new ArrayList<>();
    ArrayList<String> Image = new ArrayList<>();
    NewsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The adapter is built over the still empty lists before the request is sent, so the list
        // starts empty.
        adapter = new NewsAdapter(this, Title, Image);
        ((ListView) findViewById(R.id.news)).setAdapter(adapter);
        fetchingData();
    }

    public void openPoll(View view) {
        startActivity(new Intent(MainActivity.this, Poll.class));
    }

    void fetchingData() {
        String url = "http://sports.example/API/news.php";

        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                // getString throws JSONException when a key is missing; the catch
                                // logs it and the loop goes on with the next element.
                                JSONObject obj = (JSONObject) response.get(i);
                                Title.add(obj.getString("Title"));
                                Image.add(obj.getString("Image"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs once, after the whole array has been read, on the main thread where
                        // Volley delivers responses.
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, "Error", Toast.LENGTH_SHORT).show();
                VolleyLog.d("Volley Log", error);
            }
        });
        // AppController creates the queue on first use, which needs the Application's onCreate to
        // have run already.
        AppController.getInstance().addToRequestQueue(req);
    }
}
