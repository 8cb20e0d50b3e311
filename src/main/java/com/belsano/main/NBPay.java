/*
 * Shows a full-screen payment dialog for one order. start() keeps only the order's "pay" entries
 * whose method is supported, fills a list with the first kept entry checked, and wires the close
 * and submit buttons. Submitting with alipay or weixin hands the order to NBPayAli or NBPayWx with
 * an inner NBResult, which swaps this dialog's content to a success or failure screen. Any other
 * choice closes the dialog and reports to the caller's NBResult. The single Dialog, mPayMethods
 * and the adapter's checked index are shared, so start() can run again from the failure screen to
 * rebuild the chooser in place.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class NBPay {

    private final String TAG = "NBPay";

    private NBPayInfo mPayInfo;

    /**
     * Server order data; the keys read are "pay", "sdk_order_id", "sdk_order_amount" and
     * "pf_goods_id".
     */
    private JSONObject mSdkPayInfo;

    private NBResult mBelsanoResult;

    /**
     * Created on the first start() call and then reused; the success, failure and repeated chooser
     * screens only replace its content view.
     */
    private Dialog mPayDialog;

    private Activity sContext;

    /**
     * Only entries whose "method" is in this set are listed, and each needs a drawable named
     * nb_pay_icon_<method>.
     */
    private Set<String> mSupportAllPayMethodNames = new HashSet<String>(Arrays.asList("pf", "alipay", "weixin"));

    /**
     * One map per listed method with keys method, name, intro, img and checked; rows, clicks and
     * submit all index it by the same position.
     */
    private List<Map<String, Object>> mPayMethods = new ArrayList<Map<String, Object>>();

    protected NBPay(Activity context, NBPayInfo payInfo, JSONObject sdkPayInfo, NBResult nbResult) {
        sContext = context;
        this.mPayInfo = payInfo;
        this.mSdkPayInfo = sdkPayInfo;
        this.mBelsanoResult = nbResult;
    }

    /**
     * Rebuilds the method list and a new chooser view on every call; only the first call creates
     * and shows the dialog.
     */
    protected void start() {
        NBUtils.log(TAG, "NBPay开始");

        JSONArray jsonpayArr = mSdkPayInfo.optJSONArray("pay");

        // Cleared because start() can run again from the failure screen; without it every retry
        // would append duplicate rows.
        mPayMethods.clear();

        for (int i = 0, iLen = jsonpayArr.length(); i < iLen; i++) {
            try {
                JSONObject payJson = jsonpayArr.optJSONObject(i);

                String payMethodName = payJson.optString("method");

                if (mSupportAllPayMethodNames.contains(payMethodName)) {
                    Map<String, Object> payMethodMap = new HashMap<String, Object>();
                    payMethodMap.put("method", payMethodName);
                    payMethodMap.put("name", payJson.optString("name"));
                    payMethodMap.put("intro", payJson.optString("intro"));
                    payMethodMap.put("img", GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_pay_icon_" + payMethodName));
                    // The first accepted entry starts checked. For pay = [{method:"card"},
                    // {method:"alipay"}, {method:"weixin"}], card is dropped, alipay is checked
                    // and weixin is unchecked.
                    payMethodMap.put("checked", mPayMethods.size() == 0);
                    mPayMethods.add(payMethodMap);
                }
            } catch (Exception e) {
                // A non-object entry makes optJSONObject return null, so the next call throws; the
                // entry is logged by index and skipped, and the loop continues.
                NBUtils.log(TAG, "支付配置错误，忽略此支付项:" + i);
                e.printStackTrace();
            }
        }

        final View dialogView = LayoutInflater.from(sContext).inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "nbpay"), null);

        TextView kfTv = (TextView) dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_kf"));
        NB.getInstance().stringBuilderTextview(kfTv);
        ((TextView) dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_goods_name"))).setText(mPayInfo.getGoodsName());
        ((TextView) dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_amount"))).setText(String.format("%.2f元", (double) mSdkPayInfo.optInt("sdk_order_amount") / 100));

        ListView methodLv = (ListView) dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "pay_method"));
        final PayAdapter adapter = new PayAdapter(sContext);
        methodLv.setAdapter(adapter);

        // 通过下面代码计算高度
        int totalHeight = 0;

        // The ListView is given a fixed height equal to all its rows plus dividers, so every row
        // shows without the list scrolling on its own. For example, three 60px rows with a 1px
        // divider give 60*3 + 1*2 = 182.
        for (int i = 0; i < adapter.getCount(); i++) {

            // getView also records the checked row in the adapter's currChecked as a side effect,
            // which is why getCurrChecked is correct by the time of the call below.
            View listItem = adapter.getView(i, null, methodLv);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();

        }

        ViewGroup.LayoutParams params = methodLv.getLayoutParams();
        params.height = totalHeight + (methodLv.getDividerHeight() * (adapter.getCount() - 1));

        methodLv.setLayoutParams(params);

        // This depends on currChecked having been set by the measuring loop above.
        methodLv.setItemChecked(adapter.getCurrChecked(), true);

        methodLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int item, long arg3) {
                // Clearing every flag before setting one keeps exactly one row checked.
                // notifyDataSetChanged re-runs getView, which refreshes the radio buttons and
                // moves currChecked to the clicked row.
                for (int i = 0; i < mPayMethods.size(); i++) {
                    mPayMethods.get(i).put("checked", false);
                }
                mPayMethods.get(item).put("checked", true);
                adapter.notifyDataSetChanged();
            }
        });

        dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_close")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dismiss also triggers the listener that clears NB's paying flag. After that,
                // 306 is reported with the order id, amount and goods id.
                mPayDialog.dismiss();

                Map<String, String> params = new HashMap<String, String>();
                params.put("sdkOrderId", mSdkPayInfo.optString("sdk_order_id"));
                params.put("sdkOrderAmount", mSdkPayInfo.optString("sdk_order_amount"));
                params.put("sdkGoodsId", mSdkPayInfo.optString("pf_goods_id"));


                mBelsanoResult.onResult(306, params);
            }
        });

        // Receives results from the Alipay or WeChat flow. 304 shows the success screen, 305 and
        // 306 leave the chooser as it is, and any other code shows the failure screen.
        final NBResult nbPayResult = new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                switch (code) {
                    case 304:
                        showNBPaySuccess(data);
                        break;
                    case 305:
                    case 306:
                        break;
                    default:
                        showNBPayFailed(data);
                }
            }
        };

        dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_submit")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int currChecked = adapter.getCurrChecked();
                // With no supported methods the name is "", which falls through to the final
                // branch below.
                String payMethodName = mPayMethods.isEmpty() ? "" : (String) mPayMethods.get(currChecked).get("method");

                NBUtils.log(TAG, "NBPay:选择支付方式：" + payMethodName);

                // Alipay and WeChat open their own screens and leave this dialog open; their
                // outcome returns through nbPayResult.
                if (payMethodName.equals("alipay")) {
                    NBPayAli payAli = new NBPayAli(sContext);
                    payAli.start(mPayInfo, mSdkPayInfo, nbPayResult);
                } else if (payMethodName.equals("weixin")) {
                    NBPayWx payWx = new NBPayWx(sContext);
                    payWx.start(mPayInfo, mSdkPayInfo, nbPayResult);
                } else {
                    // Reached for "pf", the only other supported name, or for "" when the list is
                    // empty; the dialog closes and 302 is reported with the order fields.
                    mPayDialog.dismiss();

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("sdkOrderId", mSdkPayInfo.optString("sdk_order_id"));
                    params.put("sdkOrderAmount", mSdkPayInfo.optString("sdk_order_amount"));
                    params.put("sdkGoodsId", mSdkPayInfo.optString("pf_goods_id"));

                    mBelsanoResult.onResult(302, params);
                }
            }
        });

        if (mPayDialog == null) {
            DisplayMetrics dm = new DisplayMetrics();
            sContext.getWindowManager().getDefaultDisplay().getMetrics(dm);

            // The FullScreen style plus a window layout of the display's pixel size make the
            // dialog cover the whole screen.
            mPayDialog = new Dialog(sContext, GetResourceIDUtils.getResourceId(sContext, "style", "FullScreen"));
            mPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPayDialog.setContentView(dialogView);
            mPayDialog.getWindow().setLayout(dm.widthPixels, dm.heightPixels);

            // Runs on every dismiss path (close, submit of another method, and the finish
            // screens), so NB's paying flag is cleared however the dialog ends.
            mPayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    NB.getInstance().setPaying(false);
                }
            });

            mPayDialog.show();
        } else {
            // This is the retry path from the failure screen: the dialog is already showing, so
            // only its content is swapped.
            mPayDialog.setContentView(dialogView);
        }

        ScrollView payScrollView = (ScrollView) dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_scrollview"));
        // Runs on both paths, after the new view is attached to the dialog.
        payScrollView.smoothScrollTo(0, 20);
    }

    /**
     * Replaces the dialog content with the finish layout in success form, and reports 304 to the
     * caller as soon as it is shown, not when it is closed.
     */
    private void showNBPaySuccess(Map<String, String> payResult) {
        final View dialogView = LayoutInflater.from(sContext).inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "nbpay_finish"), null);

        dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPayDialog.dismiss();
            }
        });

        ImageView finishImg = (ImageView) dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_icon"));

        TextView finishTitle = (TextView) dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_title"));
        finishTitle.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_pay_success")));
        finishTitle.setTextColor(Color.GREEN);

        TextView finishIntro = (TextView) dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_intro"));
        finishIntro.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_pay_unreceived")));

        Button finishBtn = (Button) dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_btn"));
        finishBtn.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_back_game")));
        finishBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mPayDialog.dismiss();
            }
        });

        // The same Dialog is kept, so its dismiss listener still clears the paying flag when
        // either button closes it.
        mPayDialog.setContentView(dialogView);

        Map<String, String> params = new HashMap<String, String>();
        params.put("sdkOrderId", mSdkPayInfo.optString("sdk_order_id"));
        params.put("sdkOrderAmount", mSdkPayInfo.optString("sdk_order_amount"));
        params.put("sdkGoodsId", mSdkPayInfo.optString("pf_goods_id"));

        mBelsanoResult.onResult(304, params);
    }

    /**
     * Replaces the dialog content with the finish layout in failure form. Closing reports 305 to
     * the caller, while the main button goes back to choosing a method.
     */
    private void showNBPayFailed(Map<String, String> payResult) {
        final View dialogView = LayoutInflater.from(sContext).inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "nbpay_finish"), null);

        dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPayDialog.dismiss();

                Map<String, String> params = new HashMap<String, String>();
                params.put("sdkOrderId", mSdkPayInfo.optString("sdk_order_id"));
                params.put("sdkOrderAmount", mSdkPayInfo.optString("sdk_order_amount"));
                params.put("sdkGoodsId", mSdkPayInfo.optString("pf_goods_id"));

                mBelsanoResult.onResult(305, params);
            }
        });

        ImageView finishImg = (ImageView) dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_icon"));
        finishImg.setImageResource(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_icon_no"));

        TextView finishTitle = (TextView) dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_title"));
        finishTitle.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_pay_failed")));
        finishTitle.setTextColor(Color.RED);

        TextView finishIntro = (TextView) dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_intro"));
        finishIntro.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_pay_finish_info")));

        TextView finishExtra = (TextView) dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_extra"));
        finishExtra.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_pay_issue")));

        Button finishBtn = (Button) dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_btn"));
        finishBtn.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_pay_switch")));
        finishBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Rebuilds the chooser from mSdkPayInfo in the same dialog; the selection resets
                // to the first method.
                start();
            }
        });

        mPayDialog.setContentView(dialogView);
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private final class ViewHolder {
        public ImageView img;
        public TextView name;
        public TextView intro;
        public RadioButton radioBtn;
    }

    /**
     * Reads mPayMethods directly, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class PayAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * Starts at 0 and is updated only inside getView when it renders a checked row. It is
         * therefore accurate only after the checked row has been rendered or measured.
         */
        private int currChecked;

        public PayAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mPayMethods.size();
        }

        public Object getItem(int position) {
            return mPayMethods.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCurrChecked() {
            return currChecked;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder paymethodview = null;
            // A new row is inflated only when the ListView has no recycled view to offer;
            // otherwise the cached holder is reused.
            if (convertView == null) {
                paymethodview = new ViewHolder();
                convertView = mInflater.inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "nbpay_method"), null);

                paymethodview.img = (ImageView) convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "pay_method_img"));
                paymethodview.name = (TextView) convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "pay_method_name"));
                paymethodview.intro = (TextView) convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "pay_method_intro"));
                paymethodview.radioBtn = (RadioButton) convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "pay_method_radio"));

                // Set once at inflation; recycled rows keep the black text.
                paymethodview.name.setTextColor(Color.parseColor("#000000"));

                convertView.setTag(paymethodview);
            } else {
                paymethodview = (ViewHolder) convertView.getTag();
            }

            // Stored as a Boolean in the map and unboxed by the if test below.
            Boolean checked = (Boolean) mPayMethods.get(position).get("checked");
            if (checked) {
                currChecked = position;
            }

            // "img" holds the resource id looked up in start(), stored as an Integer.
            paymethodview.img.setImageResource((Integer) mPayMethods.get(position).get("img"));
            paymethodview.name.setText((String) mPayMethods.get(position).get("name"));
            paymethodview.intro.setText((String) mPayMethods.get(position).get("intro"));
            paymethodview.radioBtn.setChecked(checked);

            return convertView;
        }
    }
}
