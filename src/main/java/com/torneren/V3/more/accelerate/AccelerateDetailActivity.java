/*
 * Shows one hard-acceleration result. A serialized entity passed in the intent is drawn at once;
 * otherwise an id from the intent is loaded on a background task and drawn when it returns.
 * showDetail fills the score views, thumbnail, rank list, two comparison views and a two-line
 * chart, then swaps the loading layout for the content. The loading layout's tag carries the id
 * from loadData to the retry click. Tapping a rank row opens another instance of this screen by id
 * with the rank list turned off, and tapping the rank title opens the full rank list screen.
 */
package com.torneren.V3.more.accelerate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.AppSession;
import com.torneren.V3.R;
import com.torneren.V3.model.AccRankEntity;
import com.torneren.V3.model.GSensorEntity;
import com.torneren.V3.more.accelerate.util.AccelerateDataUtil;
import com.torneren.V3.more.accelerate.util.AccelerateDetailParseUtil;
import com.torneren.V3.more.accelerate.util.AccelerateDetailParseUtil.AccDetailEntity;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.DateUtils;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.torneren.V3.widget.ConstantListView;
import com.torneren.V3.widget.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 急加速详情页面
 *
 */
public class AccelerateDetailActivity extends TornerenBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Extra carrying a serializable AccDetailEntity. When it is present it takes priority over
     * TAG_ID, and no background load happens.
     */
    public static final String TAG_DATA = "AccelerateDetailActivity.tag.data";
    /**
     * Extra carrying the record id as a long. It is read only when TAG_DATA is absent, and any
     * negative value, including the -1 default, closes the screen.
     */
    public static final String TAG_ID = "AccelerateDetailActivity.tag.id";

    /** 标志，是否显示排行榜，默认显示 */
    public static final String SHOW_RANK_EXTRA = "AccelerateDetailActivity.show.rank";

    private View contentLayout;

    private TornerenLoadingLayout loadingLayout;

    private ShowTimeRoundView scoreRoundView;

    private ShowTimeBarView scoreBarView;

    private ImageView shotCutView;

    private ConstantListView recorderListView;

    private FrameLayout chartContainer;

    private ShowScoreRateView scoreRateView1;

    private ShowScoreRateView scoreRateView2;

    private TextView scoreRateText;

    /**
     * Built once in initViews and reused for each thumbnail load. RGB_565 with in-sample scaling
     * keeps the decoded bitmap small, and the loading, failure and empty-URI cases all show the
     * same background colour.
     */
    private DisplayImageOptions imageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accelerate_detail);
        initViews();
        loadData();
    }

    private void initViews() {
        TornerenHeadView headView = ViewUtils.findView(this, R.id.head_view);
        headView.setLeftClickListener(this);

        loadingLayout = ViewUtils.findView(this, R.id.loading_layout);
        // Loading is shown before any data arrives. A click on the error view comes back to
        // onClick, which retries by id.
        loadingLayout.showLoading();
        loadingLayout.setErrorViewClickListener(this);

        scoreRoundView = ViewUtils.findView(this, R.id.acc_score_round_view);
        scoreBarView = ViewUtils.findView(this, R.id.acc_score_bar_view);
        scoreBarView.setDrawBg(false);

        shotCutView = ViewUtils.findView(this, R.id.acc_shot_cut_view);
        recorderListView = ViewUtils.findView(this, R.id.acc_recorder_listview);
        recorderListView.setOnItemClickListener(this);

        contentLayout = ViewUtils.findView(this, R.id.content_layout);

        scoreRateText = ViewUtils.findView(this, R.id.acc_score_rate);
        scoreRateView1 = ViewUtils.findView(this, R.id.acc_score_rate_view_1);
        scoreRateView2 = ViewUtils.findView(this, R.id.acc_score_rate_view_2);

        chartContainer = ViewUtils.findView(this, R.id.acc_chart_view);

        // 设置得分圆形视图的宽高
        int screenWidth = ScreenUtils.getScreenWidth(this);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scoreRoundView.getLayoutParams();
        // Makes the score view a square two thirds of the screen width, e.g. a 1080 px screen
        // gives 720 x 720.
        layoutParams.width = layoutParams.height = screenWidth * 2 / 3;
        scoreRoundView.setLayoutParams(layoutParams);
        // 设置缩略图的宽高
        layoutParams = (RelativeLayout.LayoutParams) shotCutView.getLayoutParams();
        layoutParams.width = screenWidth;
        // Integer math gives a 16:9 thumbnail, e.g. 1080 px wide gives 1080 x 607, since 9720 / 16
        // truncates.
        layoutParams.height = screenWidth * 9 / 16;
        shotCutView.setLayoutParams(layoutParams);

        ViewUtils.setClickListener(this, R.id.acc_rank_list_title, this);

        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.torneren_image_bg)
                .showImageOnFail(R.color.torneren_image_bg)
                .showImageForEmptyUri(R.color.torneren_image_bg).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    private void loadData() {
        Intent intent = getIntent();
        AccDetailEntity detail = (AccDetailEntity) intent.getSerializableExtra(TAG_DATA);
        if (detail != null) {
            showDetail(detail);
        } else {
            long id = intent.getLongExtra(TAG_ID, -1L);
            // Also catches the -1 default when neither extra was supplied.
            if (id < 0) {
                // 数据出错
                finish();
                // finish() only schedules the close, so the toast still appears after it.
                ToastUtils.show(R.string.accelerate_parse_error, false);
            } else {
                // The id is kept on the loading layout so the retry branch in onClick can reload
                // the same record.
                loadingLayout.setTag(id);
                loadDetailById(id);
                // 判断是否显示排行榜
                boolean showRank = intent.getBooleanExtra(SHOW_RANK_EXTRA, true);
                // 排行榜显示条件,用户已登录且显示标志为true
                if (!(AppSession.isLogin() && showRank)) {
                    // These hides happen only on the id path, and showDetail never makes the list
                    // visible again. A list hidden here stays hidden even if the loaded data has
                    // top entries.
                    ViewUtils.setVisibility(this, R.id.acc_rank_list_title, View.INVISIBLE);
                    recorderListView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showDetail(AccDetailEntity detail) {
        // Every score uses the same unit format string. The overall score goes to the round view,
        // and the three part scores go to the bar view together with the date.
        String scoreValue = getString(R.string.accelerate_time_unit_en, detail.getScore());
        String score1 = getString(R.string.accelerate_time_unit_en, detail.getScore1());
        String score2 = getString(R.string.accelerate_time_unit_en, detail.getScore2());
        String score3 = getString(R.string.accelerate_time_unit_en, detail.getScore3());
        String date = DateUtils.formatDate(detail.getTime());
        // 设置得分
        String scoreRateStr = getString(R.string.accelerate_score_rate, detail.getScoreRate());
        scoreRoundView.setTimeValue(scoreValue);
        // The rate string is parsed as HTML, so markup in the resource is rendered as styling.
        scoreRateText.setText(Html.fromHtml(scoreRateStr));
        scoreBarView.setValues(date, score1, score2, score3);
        ImageLoader.getInstance().displayImage(detail.getMiniPicUrl(), shotCutView, imageOptions);
        // 显示排名列表
        List<AccRankEntity> topList = detail.getTopLimit();
        // The rank list is shown only for a logged-in user with a non-empty list. Otherwise both
        // the list and its title are removed from the layout.
        if (AppSession.isLogin() && !ListUtils.isEmpty(topList)) {
            RankListAdapter adapter = new RankListAdapter(this);
            recorderListView.setAdapter(adapter);
            adapter.setData(topList);
        } else {
            recorderListView.setVisibility(View.GONE);
            ViewUtils.setVisibility(this, R.id.acc_rank_list_title, View.GONE);
        }
        // 显示得分对比
        if (ListUtils.isEmpty(detail.getCarCompareScore())) {
            scoreRateView1.setVisibility(View.GONE);
            ViewUtils.setVisibility(this, R.id.acc_score_rate_view_1_title, View.GONE);
        } else {
            scoreRateView1.setScoreRate(detail.getCarCompareScore());
        }
        if (ListUtils.isEmpty(detail.getSameScoreCompare())) {
            scoreRateView2.setVisibility(View.GONE);
            ViewUtils.setVisibility(this, R.id.acc_score_rate_view_2_title, View.GONE);
        } else {
            scoreRateView2.setScoreRate(detail.getSameScoreCompare());
        }
        // 显示OBD数据图表
        showObdChart(detail.getObd_data());

        // Runs only after every view is filled, so the page appears fully populated.
        contentLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Draws two lines on one chart: speed on the default Y scale and G-sensor Z values on the
     * second scale (scale number 1). Items are read in list order, and null items are skipped. An
     * empty or null list leaves the container invisible, but it still takes up space.
     */
    private void showObdChart(final List<GSensorEntity> data) {
        if (ListUtils.isEmpty(data)) {
            chartContainer.setVisibility(View.INVISIBLE);
        } else {
            XYMultipleSeriesRenderer renderer = AccelerateDataUtil.createChartRenderer();
            XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
            XYSeries vssSeries = new XYSeries("speed");
            XYSeries gSensorSeries = new XYSeries("Gsensor", 1);
            // 转换数据
            for (GSensorEntity item : data) {
                if (item == null)
                    continue;
                // The time string is parsed with 0 as the fallback and divided by 1000, so "2500"
                // plots at x = 2.5.
                double time = ListUtils.parseDouble(item.getTime(), 0) / 1000.0;
                int type = item.getType();
                if (type == 0) {
                    double vss = ListUtils.parseDouble(item.getVss(), 0);
                    // The break ends the whole loop, so G-sensor items after the first speed above
                    // 100 are dropped too. A speed of exactly 100 is still plotted.
                    if (vss > 100.0) {
                        // 速度超过100后不再显示后续数据
                        break;
                    }
                    vssSeries.add(time, vss);
                } else if (type == 1) {
                    // 显示Z轴数据
                    double zData = ListUtils.parseDouble(item.getZ(), 0) / -9.8;
                    // The Z value is divided by -9.8, which flips its sign, so a reading of -19.6
                    // plots as 2.0.
                    gSensorSeries.add(time, zData);
                }
            }
            // Series are added in this order, and the renderers below are added in the same order.
            // achartengine pairs series and renderers by index, so speed is drawn yellow and
            // G-sensor green.
            dataSet.addSeries(vssSeries);
            dataSet.addSeries(gSensorSeries);
            // 设置graph的渲染样式
            XYSeriesRenderer vssRenderer = new XYSeriesRenderer();
            vssRenderer.setColor(Color.YELLOW);
            vssRenderer.setLineWidth(3);
            renderer.addSeriesRenderer(vssRenderer);
            // gSensor
            XYSeriesRenderer gSensorRenderer = new XYSeriesRenderer();
            gSensorRenderer.setColor(Color.GREEN);
            gSensorRenderer.setLineWidth(3);
            renderer.addSeriesRenderer(gSensorRenderer);

            contentLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            // 获取图表视图
            GraphicalView chartView = ChartFactory.getCubeLineChartView(this, dataSet, renderer,
                    0.3f);
            // 图表高度取屏幕宽度
            int w = ScreenUtils.getScreenWidth(this);
            // The chart's height is set to the screen width, e.g. 1080 px on a 1080 px wide
            // screen.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, w);
            chartContainer.addView(chartView, lp);
        }
    }

    /**
     * Starts a DetailLoadTask with the id as its only parameter. The result is drawn later on the
     * main thread.
     */
    private void loadDetailById(long id) {
        // 异步加载急加速数据
        TaskExecutor.execute(new DetailLoadTask(), new Long[]{id});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left_button:
                finish();
                break;
            case R.id.layout_empty:
                // 加载失败，手动重新加载
                long id = (Long) loadingLayout.getTag();
                loadingLayout.showLoading();
                loadDetailById(id);
                break;
            case R.id.acc_rank_list_title:
                // 打开排行榜界面
                openActivity(AccelerateRankListActivity.class);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows come from the rank list adapter set in showDetail, so each item is an
        // AccRankEntity.
        AccRankEntity item = (AccRankEntity) parent.getItemAtPosition(position);
        if (item != null) {
            // 打开另外一个详情界面
            Intent intent = new Intent(this, AccelerateDetailActivity.class);
            intent.putExtra(AccelerateDetailActivity.TAG_ID, item.getId());
            // The nested detail screen opens by id with the rank list off. Its list is therefore
            // hidden, so the user cannot go another level deeper from it.
            intent.putExtra(AccelerateDetailActivity.SHOW_RANK_EXTRA, false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);
        }
    }

    /**
     * 加载急加速详情数据任务
     */
    private class DetailLoadTask extends AsyncTask<Long, Void, AccDetailEntity> {

        /**
         * doInBackground runs off the main thread and only parses. All view work waits for
         * onPostExecute, which AsyncTask runs on the main thread.
         */
        @Override
        protected AccDetailEntity doInBackground(Long... params) {
            return parseDetail(params);
        }

        @Override
        protected void onPostExecute(AccDetailEntity result) {
            showResult(result);
        }

        protected AccDetailEntity parseDetail(Long... params) {
            AccDetailEntity detail = null;
            // A missing id parameter yields null, which showResult treats as a failed load.
            if (params != null && params.length > 0) {
                detail = AccelerateDetailParseUtil.parse(params[0]);
            }
            return detail;
        }

        protected void showResult(AccDetailEntity result) {
            super.onPostExecute(result);
            if (result != null) {
                showDetail(result);
            } else {
                // A null result, whether from parsing or from a missing id, shows the error view,
                // and its click reloads through onClick.
                loadingLayout.showError();
            }
        }
    }

}
