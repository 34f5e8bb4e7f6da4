/*
 * Shows a four-tab picker of travel filters (depart time, arrive time, seat type, train type) and
 * keeps the picks as a map from filter key to a set of chosen item keys. onCreate copies
 * sourceData, binds the tab views and opens tab 0. Each tab builds a FilterAdapter over one of the
 * four option maps. Its rows draw their indicator through refreshSelection and flip the pick
 * through FilterItemClickListener and toggleSelection. Every pick lives in selectedItems, which
 * onStart builds from selection and confirm hands to SharedCache.cache.
 */
package com.zaltetor.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltetor.client.book.R;
import com.zaltetor.util.SharedCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Four-tab filter picker. Each show starts selectedItems from a copy of the confirmed picks in
 * selection; picks reach SharedCache.cache only when confirm is tapped; cancel or a touch outside
 * drops them.
 */
public class FilterDialog extends Dialog implements View.OnClickListener {

    private Context context;

    /**
     * The confirmed picks: the caller's initial selection, then each confirmed selectedItems.
     */
    private HashMap selection = new HashMap();
    /**
     * The working picks for the current show. Each value is a HashMap whose keys and values are
     * both the picked item key.
     */
    private HashMap selectedItems = new HashMap();
    //出发时间数据
    private HashMap fromTimeTypes;

    //到达时间数据
    private HashMap toTimeTypes;

    //车次类型数据
    private HashMap trainTypes;

    //座位类型数据
    private HashMap ticketTypes;

    //选项卡标题及按钮
    private TextView departTimeText,arriveTimeText,seatTypeText,trainTypeText,confirmButton,cancelButton;


    //各个选项卡图标
    private ImageView departTimeIcon,arriveTimeIcon,seatTypeIcon,trainTypeIcon,selectorIcon;

    private ImageView[] tabIcons;

    private ListView filterList;

    /**
     * Map from each filter key to a map of item key to display label. copyFilterData reads it
     * once, in onCreate, so later changes to it do not reach the lists.
     */
    private  HashMap sourceData;

    private HashMap initialSelection;

    private HashMap filterData;

    private static ArrayList sharedList = new ArrayList();

    private static ArrayList sharedItems = new ArrayList();

    /**
     * A non-null initialSelection becomes selection itself, not a copy. This class never writes
     * into it, because onStart copies it before any toggle and confirm replaces the reference
     * instead of filling the map.
     */
    public FilterDialog(Context context, int theme,HashMap sourceData,HashMap initialSelection) {
        super(context, theme);
        this.context=context;
        this.sourceData=sourceData;
        this.initialSelection=initialSelection;
        if(initialSelection!=null){
            selection = initialSelection;
        }
    }

    /**
     * A missing key leaves its field null, and the FilterAdapter for that tab then throws a
     * NullPointerException when the tab is opened.
     */
    protected void loadFilterTypes(){
        fromTimeTypes = (HashMap) filterData.get("fromtimetypes");
        toTimeTypes = (HashMap) filterData.get("totimetypes");
        trainTypes = (HashMap) filterData.get("traintypes");
        ticketTypes = (HashMap) filterData.get("tickettypes");
    }

    /**
     * Each top-level value of sourceData must be a Map and each inner value a String, or the casts
     * throw ClassCastException; a null sourceData throws NullPointerException.
     */
    private void copyFilterData(){

        filterData = new HashMap();
        for (Iterator i = sourceData.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            Map sourceMap = (Map) sourceData.get(key);
            HashMap tmp = new HashMap();
            for (Iterator i2 = sourceMap.keySet().iterator(); i2.hasNext();) {
                String key2 = (String) i2.next();
                tmp.put(key2, (String) sourceMap.get(key2));
            }
            filterData.put(key, tmp);
        }
    }

    /**
     * Flips one key in the set for filterKey and shows or hides view to match. Removing the last
     * key deletes the set under filterKey, so that filter no longer narrows the list.
     */
    final void toggleSelection(String filterKey,String key,ImageView view){
        // Example: toggling "G" under "traintypes" with nothing picked creates {"traintypes":
        // {"G": "G"}} and shows view. Toggling it again hides view and, because the set is then
        // empty, removes "traintypes" entirely.
        if(selectedItems.get(filterKey)!=null){
            if(((HashMap)selectedItems.get(filterKey)).get(key)==null){
                view.setVisibility(View.VISIBLE);
                ((HashMap)selectedItems.get(filterKey)).put(key, key);
            }else{
                view.setVisibility(View.INVISIBLE);
                ((HashMap)selectedItems.get(filterKey)).remove(key);
                if(((HashMap)selectedItems.get(filterKey)).isEmpty()){
                    selectedItems.remove(filterKey);
                }
            }
        }else{
            view.setVisibility(View.VISIBLE);
            HashMap tmp1 = new HashMap();
            tmp1.put(key, key);
            selectedItems.put(filterKey, tmp1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. filterData must exist before loadFilterTypes reads it, and both
        // bindViews and loadFilterTypes must run before selectTab(0) uses tabIcons, filterList and
        // the option maps.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_dialog);
        copyFilterData();
        bindViews();
        loadFilterTypes();
        selectTab(0);
        // A touch outside cancels the dialog the same way the cancel button does.
        this.setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A two-level copy, so toggles never reach the confirmed picks before confirm.
        selectedItems = new HashMap();
        for (Iterator i = selection.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            // A value in selection that is null or not a Map makes this copy throw.
            selectedItems.put(key, new HashMap((Map) selection.get(key)));
        }
    }

    protected void bindViews(){
        departTimeText=(TextView)findViewById(R.id.fliter_text1);
        departTimeIcon=(ImageView)findViewById(R.id.fliter_pic1);
        arriveTimeText = (TextView) findViewById(R.id.fliter_text2);
        arriveTimeIcon= (ImageView)findViewById(R.id.fliter_pic2);
        seatTypeText = (TextView) findViewById(R.id.fliter_text3);
        seatTypeIcon= (ImageView)findViewById(R.id.fliter_pic3);
        trainTypeText = (TextView) findViewById(R.id.fliter_text4);
        trainTypeIcon=(ImageView) findViewById(R.id.fliter_pic4);
        filterList = (ListView) findViewById(R.id.filter_content);
        selectorIcon= (ImageView) findViewById(R.id.iv_flitrer_selector_icon);
        confirmButton=(TextView) findViewById(R.id.btn_confirm);
        cancelButton=(TextView) findViewById(R.id.btn_cancel);
        departTimeText.setOnClickListener(this);
        departTimeText.setText("出发时间");
        arriveTimeText.setOnClickListener(this);
        arriveTimeText.setText("到达时间");
        seatTypeText.setOnClickListener(this);
        seatTypeText.setText("座位类型");
        trainTypeText.setOnClickListener(this);
        trainTypeText.setText("火车类型");
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // The icon order must match the indices selectTab uses: 0 depart time, 1 arrive time, 2
        // seat type, 3 train type.
        tabIcons=new ImageView[]{departTimeIcon,arriveTimeIcon,seatTypeIcon,trainTypeIcon};

    }

    /**
     * Sets a new FilterAdapter on every call, so row indicators are drawn again from the current
     * selectedItems. An index outside 0 to 3 gives every icon fliter_pic_oranger and leaves the
     * list unchanged.
     */
    protected void selectTab(int index){
        for(int i=0;i<4;i++){
            if(i==index){
                tabIcons[i].setBackgroundResource(R.drawable.fliter_pic_blue);
                if(i==0){
                    filterList.setAdapter(new FilterAdapter(fromTimeTypes, "fromtimetypes"));
                    selectorIcon.setBackgroundResource(R.drawable.fliter_selector_1);
                }
                if(i==1){
                    filterList.setAdapter(new FilterAdapter(toTimeTypes, "totimetypes"));
                    selectorIcon.setBackgroundResource(R.drawable.fliter_selector_2);
                }
                if(i==2){
                    filterList.setAdapter(new FilterAdapter(ticketTypes, "tickettypes"));
                    selectorIcon.setBackgroundResource(R.drawable.fliter_selector_3);
                }
                if(i==3){
                    filterList.setAdapter(new FilterAdapter(trainTypes, "traintypes"));
                    selectorIcon.setBackgroundResource(R.drawable.fliter_selector_4);
                }
            }
            else{
                tabIcons[i].setBackgroundResource(R.drawable.fliter_pic_oranger);
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()){
            case  R.id.fliter_text1:
                selectTab(0);
                break;
            case R.id.fliter_text2:
                selectTab(1);
                break;
            case R.id.fliter_text3:
                selectTab(2);
                break;
            case R.id.fliter_text4:
                selectTab(3);
                break;
            case R.layout.filter_content_iterm:
                selectTab(3);
                break;
            case R.id.btn_confirm:
                // Hands over the map itself; the next show works on a copy of it.
                SharedCache.cache=selectedItems;
                selection=selectedItems;
                // Both buttons end in cancel(), so an OnCancelListener runs after either one.
                // SharedCache.cache changes only on confirm.
                this.cancel();
                break;
            case R.id.btn_cancel:
                this.cancel();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the selectedItems field at call time, so rows drawn after onStart see that show's
     * working copy. The view is visible only when the set for filterKey holds key, and invisible
     * when the set lacks it or does not exist.
     */
    protected void refreshSelection(String filterKey,String key,ImageView view){
        if(selectedItems.get(filterKey)!=null){
            if(((HashMap)selectedItems.get(filterKey)).get(key)==null){
                view.setVisibility(View.INVISIBLE);
            }else{
                view.setVisibility(View.VISIBLE);
            }
        }else{
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * keys fixes the row order once, in the option map's iteration order, so position n means
     * keys.get(n) for the life of this adapter.
     */
    class  FilterAdapter extends BaseAdapter{

        final FilterDialog filterDialog = FilterDialog.this;
        private HashMap items;
        String filterKey;
        ArrayList keys;

        FilterAdapter(HashMap items, String key) {
            super();
            this.items = items;
            this.filterKey = key;
            keys = new ArrayList();
            for (Iterator i = items.keySet().iterator(); i.hasNext();)
                keys.add((String) i.next());

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the display label, not the item key.
            return items.get(keys.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call instead of reusing convertView. The row's click
            // listener holds that row's indicator, so a tap updates it directly without notifying
            // the adapter.
            View view = LayoutInflater.from(context).inflate(R.layout.filter_content_iterm,null);
            TextView nameTextView=(TextView)view.findViewById(R.id.fliter_text);
            ImageView filterLine=(ImageView)view.findViewById(R.id.fliter_line);
            refreshSelection(filterKey, (String) keys.get(position), filterLine);
            nameTextView.setText((CharSequence) items.get(keys.get(position)));
            view.setOnClickListener(new FilterItemClickListener(this,position,filterLine));
            return  view;
    }

    }

    /**
     * Converts 130 dp to pixels, rounding to the nearest pixel. At density 1.5, 130 × 1.5 + 0.5 =
     * 195.5, which the cast turns into 195.
     */
    public int getListHeight(){
        final  float scale = context.getResources().getDisplayMetrics().density;
        return (int) (130  * scale + 0.5f);
    }


}
