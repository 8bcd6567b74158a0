/*
 * Shows the details of one goods record. onCreate keeps the launching intent's extras, binds the
 * views and calls loadDetails, which starts the image load with Glide and runs query 13 for
 * goodsId. The first returned row fills the text views and is copied into goodsExtras, and the
 * price views are filled only for the rights that PermissionManager grants. The edit action runs a
 * permission query and passes goodsExtras to GoodsAddActivity. A result code of 110 reloads the
 * details and clears Glide's caches so the image is fetched again.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fensatra.resources.R;

import app.order3.AppUtil;
import app.order3.PopupHelper;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.StringUtils;
import pricing.DataCallback;

import java.util.List;
import java.util.Map;

public class GoodsDescription extends BaseActivity implements View.OnClickListener {

    /** goods identification */
    private int goodsId = 0;
    // popup menu with the edit and share actions
    private PopupHelper presenter = PopupHelper.create();
    /** goods details result*/
    private TextView noView;
    private TextView nameView;
    private TextView modelView;
    private TextView originView;
    private TextView brandView;
    private TextView specView;
    private TextView shelfLifeView;
    private TextView custom1View;
    private TextView custom2View;
    private TextView custom3View;
    private TextView unitView;
    private TextView recentPriceView;
    private TextView memberPriceView;
    private TextView recentCostPriceView;
    private TextView lowestPriceView;
    private TextView retailPriceView;
    private TextView descriptionView;
    private ImageView goodsImageView;
    /**
     * Starts as the launching intent's extras. Each successful load copies the record's columns
     * into it, except the image entry, and the edit action forwards it whole.
     */
    private Bundle goodsExtras;

    /** loads the goods details */
    private void loadDetails() {
        // The image request runs on its own, so the picture can appear before or without the
        // detail data.
        loadImage();
        DataCallback responseHandler = new DataCallback() {
            @Override
            public void onRequestError(final String message, final Exception e) {
                if (e != null) {
                    e.printStackTrace();
                }
                DialogUtils.showToast(GoodsDescription.this, message);
            }
            @Override
            public void onDataLoaded(final List<Map<String, String>> list, final String[] fields, final boolean empty) {
                // Only a non-empty result is handled. An empty result leaves the views unchanged.
                if (!empty) {
                    // Only the first row is read. The columns are read by fixed position in
                    // fields, so the query must keep its column order.
                    final Map<String, String> goods = list.get(0);
                    for (final Map.Entry<String, String> entry : goods.entrySet()) {
                        // The entry keyed "图片" is not copied, so that value never reaches the
                        // bundle sent to the edit screen.
                        if (!entry.getKey().equals("图片")) {
                            goodsExtras.putString(entry.getKey(), entry.getValue());
                        }
                    }
                    // The code line uses a fixed label. The lines below label each value with its
                    // own column name instead; for example, a value "X" under fields[7] with
                    // column name "型号" shows as "型号:X".
                    noView.setText(StringUtils.concat("编码", ":", goods.get(fields[2])));
                    nameView.setText(goods.get(fields[3]));
                    modelView.setText(StringUtils.concat(fields[7], ":", goods.get(fields[7])));

                    specView.setText(StringUtils.concat(fields[6], ":", goods.get(fields[6])));

                    brandView.setText(StringUtils.concat(fields[8], ":", goods.get(fields[8])));

                    originView.setText(StringUtils.concat(fields[9], ":", goods.get(fields[9])));

                    shelfLifeView.setText(StringUtils.concat(fields[10], ":", goods.get(fields[10])));

                    custom1View.setText(StringUtils.concat(fields[11], ":", goods.get(fields[11])));

                    custom2View.setText(StringUtils.concat(fields[12], ":", goods.get(fields[12])));

                    custom3View.setText(StringUtils.concat(fields[13], ":", goods.get(fields[13])));

                    // set price information
                    PermissionManager permissionManager = new PermissionManager(GoodsDescription.this, "ordergoods");
                    permissionManager.setPermissionListener(new PermissionManager.PermissionListener() {
                        @Override
                        public void onLoaded(final Map<String, Boolean> privilege) {
                            if (privilege.get("查看金额权限")) {
                                if (privilege.get("商品最近售价")) {
                                    // Prices are formatted to PRICE_SCALE and given a currency
                                    // suffix. Positions 14 to 18 hold the recent, cost, lowest,
                                    // retail and member prices.
                                    recentPriceView.setText(StringUtils.concat("最近售价:",
                                            AppUtil.formatAmount(goods.get(fields[14]), StringUtils.PRICE_SCALE), "元"));
                                }
                                if (privilege.get("商品会员价")) {
                                    memberPriceView.setText(StringUtils.concat("会员价:",
                                            AppUtil.formatAmount(goods.get(fields[18]), StringUtils.PRICE_SCALE), "元"));
                                }
                                if (privilege.get("商品零售价")) {
                                    retailPriceView.setText(StringUtils.concat("零售价:",
                                            AppUtil.formatAmount(goods.get(fields[17]), StringUtils.PRICE_SCALE), "元"));
                                }
                                if (privilege.get("商品最低售价")) {
                                    lowestPriceView.setText(StringUtils.concat("最低售价:",
                                            AppUtil.formatAmount(goods.get(fields[16]), StringUtils.PRICE_SCALE), "元"));
                                }
                                if (privilege.get("查看成本权限")) {
                                    if (privilege.get("商品最近进价")) {
                                        recentCostPriceView.setText(StringUtils.concat("最近进价:",
                                                AppUtil.formatAmount(goods.get(fields[15]), StringUtils.PRICE_SCALE), "元"));
                                    }
                                }
                            }
                        }
                    });
                    // set unit information
                    unitView.setText(StringUtils.concat(fields[5], ":", goods.get(fields[5])));

                    // set description
                    descriptionView.setText(goods.get(fields[19]));
                }
            }
        };
        // Query 13 takes goodsId as its only argument, and the answer arrives in responseHandler.
        ReportRequester.query(responseHandler, 13, goodsId);
    }

    /** bind object */
    private void bindViews() {
        // The views and goodsId must be set before loadDetails, because loadImage reads both.
        goodsImageView = (ImageView) findViewOrThrow(R.id.imageView);
        noView = (TextView) findViewOrThrow(R.id.no);
        nameView = (TextView) findViewOrThrow(R.id.name);
        modelView = (TextView) findViewOrThrow(R.id.model);
        originView = (TextView) findViewOrThrow(R.id.origin);
        brandView = (TextView) findViewOrThrow(R.id.brand);
        specView = (TextView) findViewOrThrow(R.id.spec);
        shelfLifeView = (TextView) findViewOrThrow(R.id.shelflife);
        custom1View = (TextView) findViewOrThrow(R.id.custom1);
        custom2View = (TextView) findViewOrThrow(R.id.custom2);
        custom3View = (TextView) findViewOrThrow(R.id.custom3);

        unitView = (TextView) findViewOrThrow(R.id.unit);
        recentPriceView = (TextView) findViewOrThrow(R.id.recentprice);
        recentCostPriceView = (TextView) findViewOrThrow(R.id.recentpp);
        lowestPriceView = (TextView) findViewOrThrow(R.id.recentsp);
        memberPriceView = (TextView) findViewOrThrow(R.id.memberprice);
        retailPriceView = (TextView) findViewOrThrow(R.id.retailprice);
        descriptionView = (TextView) findViewOrThrow(R.id.description);

        TextView stockTextView = (TextView) findViewOrThrow(R.id.stock_search);

        // Missing extra gives 0, which is then used for both the image URL and the query.
        goodsId = this.getIntent().getIntExtra("goodsid", 0);

        goodsImageView.setOnClickListener(this);
        // The stock entry is drawn as an underlined blue link, and a click on it opens the stock
        // screen.
        stockTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        stockTextView.setTextColor(0xFF0000FF);
        stockTextView.setOnClickListener(this);
    }

    /** loading pictures */
    private void loadImage() {
        // The image URL is built from the decimal string of goodsId.
        final String random = StringUtils.getImageUrl(Integer.toString(goodsId));
        Glide.with(this)
                .load(random)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(goodsImageView);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 110 means the goods may have changed, so both the text and the image
        // are refreshed.
        if (resultCode == 110) {
            loadDetails();
            /*
             * the disk cache is cleared in background, the memory cache and the image on the main thread
             * */
            io.reactivex.Observable.fromArray(new GoodsDescription[]{this})
                    .doOnNext(new io.reactivex.functions.Consumer<GoodsDescription>() {
                        @Override
                        public void accept(GoodsDescription context) {
                            Glide.get(context).clearDiskCache();
                        }
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())                  /* define which thread it works  */
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())    /* define which thread it returns result */
                    .subscribe(new io.reactivex.functions.Consumer<GoodsDescription>() {
                        @Override
                        public void accept(final GoodsDescription context) {
                            Glide.get(context).clearMemory();
                            loadImage();
                        }
                    }, new io.reactivex.functions.Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        final Intent intent = new Intent();
        switch (v.getId()) {
            // Query 83 checks the current user's right on the goods information module. The answer
            // decides whether the edit screen opens.
            case R.id.mmslayout:
                /* editing requires the goods information permission */
                ReportRequester.query(new DataCallback() {
                    @Override
                    public void onRequestError(String message, Exception e) {
                        DialogUtils.showToast(GoodsDescription.this, message);
                    }

                    @Override
                    public void onDataLoaded(List<Map<String, String>> list, String[] fields, boolean empty) {
                        // Editing opens only when the permission row says true. Otherwise, or for
                        // an empty result, a forbidden toast is shown.
                        if (!empty && AppUtil.isTrue(list.get(0).get("权限"))) {
                            final Intent i = new Intent(GoodsDescription.this, GoodsAddActivity.class);
                            i.setClass(GoodsDescription.this, GoodsAddActivity.class);
                            // The edit flag tells GoodsAddActivity to open in edit mode with these
                            // values. The request code is 0, and only the result code is checked
                            // on return.
                            goodsExtras.putBoolean("edit", true);
                            i.putExtras(goodsExtras);
                            startActivityForResult(i, 0);
                        } else {
                            DialogUtils.showToastRes(GoodsDescription.this, R.string.author_forbidden);
                        }

                    }
                }, 83, BaseApplication.getLoginUserId(), "商品信息", 2);
                break;
            case R.id.tellayout:
                // The shared text takes the current text of the name, spec and recent price views.
                // If the price right was not granted, the price part is whatever the view still
                // shows.
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, StringUtils.concat("名称:", nameView.getText().toString(), "\n", specView.getText().toString(), "\n", recentPriceView.getText().toString()));
                intent.setType("text/plain");
                startActivity(intent);
                break;
            case R.id.imageView:
                // The image screen gets the launching intent's extras, not goodsExtras, so loaded
                // fields are not passed to it.
                intent.setClass(GoodsDescription.this, ImageDetail.class);
                intent.putExtras(this.getIntent().getExtras());
                startActivity(intent);
                break;
            case R.id.stock_search:
                intent.setClass(this, StockListDetal.class);
                // The stock screen receives the id as a string, although this screen reads it as
                // an int.
                intent.putExtra("goodsid", Integer.toString(goodsId));
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setting Activity TItle
        title = "商品详情";
        actionVisible = true;
        titleClickable = false;
        filterVisible = false;

        // This must run before loadDetails, because onDataLoaded writes the loaded fields into
        // this bundle.
        goodsExtras = getIntent().getExtras();

        /* bind object */
        bindViews();
        /* load and resolve data */
        loadDetails();
        /* configure popup window */
        View view = LayoutInflater.from(this).inflate(R.layout.popcustomer, null);
        // Both popup entries report their clicks to this activity's onClick, which switches on
        // their ids.
        TextView modification = (TextView) view.findViewById(R.id.mmslayout);
        modification.setText("编辑");
        modification.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popup_icon_new_order, 0, 0, 0);
        TextView share = (TextView) view.findViewById(R.id.tellayout);
        share.setText("转发");
        share.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popup_icon_share, 0, 0, 0);
        // the popup shows this view and reports its clicks here
        presenter.setContentView(view);
        presenter.setClickListener(this);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.goodsdetail);
    }

    @Override
    protected void initToolbar() {
        this.toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void showHelp() {
        super.showHelp();
        // The action button opens the edit and share popup, anchored to that button.
        presenter.show(actionButton);
    }
}
