/*
 * Feeds a list of FreezeDetail entries to a list view, each row showing one entry's label, value
 * and unit. The adapter keeps the caller's list itself, so count and rows follow that list; item
 * ids are just positions.
 */
package com.lorvavia.obddiagscan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomFreezeAdapter extends BaseAdapter { 
  private ArrayList<FreezeDetail> _data; 
  Context _c; 
  
     public CustomFreezeAdapter (ArrayList<FreezeDetail> data, Context c){ 
       _data = data; 
       _c = c; 
     } 

     @Override 
     public int getCount() { 
       return _data.size(); 
     } 

     @Override 
     public Object getItem(int position) { 
       return _data.get(position); 
     } 

     @Override 
     public long getItemId(int position) { 
       return position; 
     } 

     @Override 
     public View getView(int position, View convertView, ViewGroup parent) { 
       View v = convertView; 
       // A recycled row is reused, and list_item_freeze is inflated only when there is none; all
       // three texts are set on every call, so a recycled row shows no earlier entry.
       if (v == null) { 
         LayoutInflater vi=(LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         v = vi.inflate(R.layout.list_item_freeze, null); 
       } 
       TextView tv_Label = (TextView)v.findViewById(R.id.textView_freeze_design);
       TextView tv_Value = (TextView)v.findViewById(R.id.textView_freeze_value);
       TextView tv_Unit = (TextView)v.findViewById(R.id.textView_freeze_unit);

       FreezeDetail _fd = _data.get(position);

       tv_Label.setText(_fd._Design);
       tv_Unit.setText(_fd._Unit);
       tv_Value.setText(_fd._Value);
       
       return v; 
     }

}
