package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Selection is kept in each FileInfo rather than in the row view, because rows are recycled for
 * other positions.
 */
public class FileListAdapter extends ArrayAdapter<FileInfo>{

    private final Activity myActivity;
    private final ArrayList<FileInfo> fileList;
    public String compileResults = null;

    public FileListAdapter(Activity context, ArrayList<FileInfo> files){
        super(context, R.layout.file_layout, files);

        myActivity = context;
        fileList = files;
    }

    // override the getView method of the parent ArrayAdapter.  We are building custom views with more information
    // than just the files name.
    public View getView(int position, View view, ViewGroup parent) {

        View rowView;

        // reuse the passed in view if there is one, otherwise inflate a new row
        LayoutInflater inflater = myActivity.getLayoutInflater();
        if(view != null)
            rowView = view;
        else
            rowView = inflater.inflate(R.layout.file_layout, null, true);

        //created a try in case array index is out of range due to view getting created before arraylist is fully populated
        try {
            FileInfo file = fileList.get(position);

            CheckBox cb = (CheckBox)rowView.findViewById(R.id.cb_filename);
            cb.setText(file.getName());
            // The tag holds the position so the listener finds the right entry even after the row
            // is reused.
            cb.setTag(position);
            // On a reused row the previous listener still fires here. Because the tag already
            // holds the new position, it only writes this entry's own selection back.
            cb.setChecked(file.getSelected());

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    FileInfo file = fileList.get((Integer)buttonView.getTag());
                    file.setSelected(isChecked);

                    //when a checkbox is selected or deselected need to update the top action bar
                    myActivity.invalidateOptionsMenu();
                }
            });


            TextView tv = (TextView)rowView.findViewById(R.id.tv_filedate);
            String date = file.getLastUpdate();
            // GONE rather than INVISIBLE, so empty fields take no space in the row.
            if (!"".equals(date)){
                tv.setText(date);
                tv.setVisibility(View.VISIBLE);
            }
            else {
                tv.setVisibility(View.GONE);
            }

            tv = (TextView)rowView.findViewById(R.id.tv_filesize);

            if (!"".equals(file.getSize())){
                tv.setText(file.getSize());
                tv.setVisibility(View.VISIBLE);
            }
            else {
                tv.setVisibility(View.GONE);
            }

            boolean runNow = file.getRunNow();
            boolean runOnStart = file.getRunOnStart();
            boolean paused = file.getPaused();
            String shortText = "";

            // Running plus power-up shows "run always" (or its paused form). Power-up alone shows
            // "runs on powerup". Neither leaves the text empty, and the field is hidden.
            if(runNow){
                if (runOnStart){
                    if(paused){
                        shortText = myActivity.getString(R.string.paused_run_always);
                    }
                    else{
                        shortText = myActivity.getString(R.string.run_always);
                    }
                }
                else{
                    if(paused){
                        shortText = myActivity.getString(R.string.paused);
                    }
                    else {
                        shortText = myActivity.getString(R.string.running);
                    }
                }
            }
            else if (runOnStart){
                shortText = myActivity.getString(R.string.runs_on_powerup);
            }

            tv = (TextView)rowView.findViewById(R.id.tv_runoption);

            if (shortText != ""){
                tv.setText(shortText);
                tv.setVisibility(View.VISIBLE);
            }
            else {
                tv.setVisibility(View.GONE);
            }

            tv = (TextView)rowView.findViewById(R.id.tv_compile_results);
            // Every running row shows the same compileResults text, which is null until it is set.
            if (runNow) {
                tv.setVisibility(View.VISIBLE);
                //compileResults is set after a compile file control action is finished
                tv.setText(compileResults);
            }
            else {
                tv.setVisibility(View.GONE);
            }

        } catch(Exception e){}

        return rowView;
    }
}
