/*
 * Shows news rows in a list from two parallel lists, one of titles and one of image file names,
 * matched by index. The row count comes from the title list, so the image list must hold at least
 * as many entries. Each getView call inflates a new custom_news row, sets its title text and has
 * Picasso load the image into it.
 */
package com.solnenex.deshisports.deshisports_v2.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnenex.deshisports.deshisports_v2.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NewsAdapter extends BaseAdapter {
    private Context context;
    int num;
    ArrayList<String> Title=new ArrayList<>();
     ArrayList<String> Image=new ArrayList<>();
    private String items;
    static int pos;
    /**
     * The caller's lists are stored by reference, so later changes to them are what the adapter
     * reads.
     */
    public NewsAdapter(Context context, ArrayList<String> title, ArrayList<String> image)
    {
        this.context=context;
        this.Image=image;
        this.Title=title;
    }
    @Override
    public int getCount() {
        return Title.size();
    }
    @Override
    public Object getItem(int position) {
        return null;
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
             final View single=LayoutInflater.from(context).inflate(R.layout.custom_news,parent,false);
             ImageView image=single.findViewById(R.id.image) ;
             TextView title=single.findViewById(R.id.title) ;




             // The image entry is appended to the news_image path as given, so it must be only the
             // file name.
             Picasso.with(context).load("http://sports.example/API/news_image/"+ Image.get(position)).into(image);



             title.setText(Title.get(position));



            return single;



    }
}
