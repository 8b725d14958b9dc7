/*
 * Renders each training entry as a row that shows its name and date with a delete button, and
 * reuses row views through a ViewHolder kept in the tag. Tapping delete reads the row's date and
 * opens a KunrenDateDialogFragment whose callbacks go to the owning MainActivity.
 */
package com.ixvano.android.bousaikunren;

import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixvano.android.bousaikunren2.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * コースリストのアダプター
 */
public class CourseListAdapter extends SimpleAdapter {

    private LayoutInflater inflater;
    /**
     * The same list passed to SimpleAdapter. getView casts each element to HashMap and reads its
     * KunrenName and KunrenDate entries.
     */
    private List<? extends Map<String, ?>> items;

    /** 選択した課題の訓練日付 */
    private String selectedDate = null;

    private MainActivity activity;

    /**
     * コンストラクタ。
     *
     * @param activity アクティビティ
     * @param data アイテムリスト
     * @param resource レイアウトファイルID
     * @param from アイテム情報からデータを取り出すためのキー
     * @param to 表示させるオブジェクトのID
     */
    public CourseListAdapter(MainActivity activity,
                             List<? extends Map<String, ?>> data,
                             int resource, String[] from, int[] to) {
        super(activity, data, resource, from, to);

        this.activity = activity;
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = data;
    }

    /**
     * リストの各コンポーネントを返します。
     *
     * @param position リストの順序
     * @param convertView ListView内の1項目に表示するコンポーネント
     * @param parent 親ビュー
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A fresh row is inflated only when no recycled view is offered. Otherwise the holder
        // stored in the view's tag avoids repeated findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_kunren, parent,false);
            holder = new ViewHolder();
            holder.nameText = convertView.findViewById(R.id.textKunrenName);
            holder.dateText = convertView.findViewById(R.id.textKunrenDate);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        // Throws ClassCastException if an element is not a HashMap, and NullPointerException if
        // either key is missing.
        HashMap<String,Object> data = (HashMap<String,Object>)items.get(position);
        String txtName = data.get("KunrenName").toString();
        String txtDate = data.get("KunrenDate").toString();
        holder.nameText.setText(txtName);
        holder.dateText.setText(txtDate);

        // The listener is set on every call because a recycled row may have been bound to another
        // position. Each new listener captures this call's position and holder.
        Button btnDelete = convertView.findViewById(R.id.btnDelete);
        btnDelete.setTag(position);
        final ViewHolder holderRef = holder;
        btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLog.log(Log.INFO, "ポジション：" + position);

                // The date is read from the row's text at tap time, so it matches what the row
                // currently shows.
                selectedDate = holderRef.dateText.getText().toString();
                FragmentManager fm = activity.getFragmentManager();
                KunrenDateDialogFragment dialog = KunrenDateDialogFragment.newInstance(
                        "",activity.getResources().getString(R.string.delete_message), selectedDate);
                dialog.setListener(activity);
                dialog.show(fm, "CommonDialogFragment");
            }
        });

        return convertView;

    }

    /**
     * 1行分のビューを保持します。
     */
    public class ViewHolder {
        TextView nameText;
        TextView dateText;
    }

}
