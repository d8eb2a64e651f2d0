/*
 * Lists setting names from the Settings_Arr string array in a ListView through SettingsAdapter,
 * which gets this fragment as its OnAnimCompleteListener. When the adapter reports a finished
 * animation, index 0 opens DataSamplingActivity, index 1 opens AboutUsActivity, and each passes
 * that entry's name; other indexes do nothing. The root view is cached and detached from any old
 * parent, as in the home page.
 */
package cn.net.zalvotia.clamptable.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.act.AboutUsActivity;
import cn.net.zalvotia.clamptable.act.DataSamplingActivity;
import cn.net.zalvotia.clamptable.adapter.SettingsAdapter;
import cn.net.zalvotia.clamptable.fragments.base.MyFragment;
import cn.net.zalvotia.clamptable.impl.OnAnimCompleteListener;

public class SettingFragment extends MyFragment implements View.OnClickListener, OnAnimCompleteListener {
    private View view;
    private String[] settingNames;
    private ListView lv_settings;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_settting, container, false);
        }
        //缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        // initDatas must come first, because the adapter built in initViews needs settingNames.
        initDatas();
        initViews();
        initEvents();
        return view;
    }

    private void initDatas() {
        settingNames = getActivity().getResources().getStringArray(R.array.Settings_Arr);
    }

    private void initViews() {
        lv_settings = (ListView) view.findViewById(R.id.lv_settings);
        lv_settings.setAdapter(new SettingsAdapter(getActivity(), settingNames, this));
    }

    private void initEvents() {
    }

    @Override
    protected void visible() {

    }

    @Override
    protected void inVisible() {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void OnAnimComplete(int index) {
        // Only indexes 0 and 1 are handled. The array needs at least two entries, or
        // settingNames[index] throws.
        switch (index) {
            case 0:
                openActivity(DataSamplingActivity.class, settingNames[index]);
                break;
            case 1:
                openActivity(AboutUsActivity.class, settingNames[index]);
                break;
        }
    }
}
