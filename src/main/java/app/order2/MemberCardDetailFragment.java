package app.order2;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.order3.AppUtil;
import app.order3.StringUtils;

public class MemberCardDetailFragment extends DialogFragment {
    public static DialogFragment newInstance(Bundle bundle) {
        DialogFragment memberCardDetailFragment = new MemberCardDetailFragment();
        memberCardDetailFragment.setArguments(bundle);
        return memberCardDetailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        getActivity().setTitle("详情");
        return layoutInflater.inflate(R.layout.membercarddetail, viewGroup);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        Bundle arguments = getArguments();
        boolean z = arguments.getBoolean("isshowprice", false);
        TextView textView = (TextView) view.findViewById(R.id.cardno);
        TextView textView2 = (TextView) view.findViewById(R.id.cardtype);
        TextView textView3 = (TextView) view.findViewById(R.id.cardhost);
        TextView textView4 = (TextView) view.findViewById(R.id.sex);
        TextView textView5 = (TextView) view.findViewById(R.id.birthday);
        TextView textView6 = (TextView) view.findViewById(R.id.telphone);
        TextView textView7 = (TextView) view.findViewById(R.id.issuingdate);
        TextView textView8 = (TextView) view.findViewById(R.id.validdate);
        TextView textView9 = (TextView) view.findViewById(R.id.balance);
        TextView textView10 = (TextView) view.findViewById(R.id.points);
        TextView textView11 = (TextView) view.findViewById(R.id.spentmoney);
        textView.setText(StringUtils.concat("卡号:", arguments.getString("卡号")));
        textView2.setText(StringUtils.concat("卡类型:", arguments.getString("卡类型")));
        textView4.setText(StringUtils.concat("性别:", arguments.getString("性别")));
        textView3.setText(StringUtils.concat("持卡人:", arguments.getString("持卡人")));
        textView6.setText(StringUtils.concat("持卡人手机:", arguments.getString("持卡人手机")));
        textView5.setText(StringUtils.concat("生日:", arguments.getString("生日")));
        textView7.setText(StringUtils.concat("发卡日期:", arguments.getString("发卡日期")));
        textView8.setText(StringUtils.concat("有效日期:", arguments.getString("有效日期")));
        String[] objArr = new String[2];
        objArr[0] = "储值余额";
        objArr[1] = z ? AppUtil.formatAmount(arguments.get("储值余额")) : "***";
        textView9.setText(StringUtils.concat(objArr));
        textView10.setText(StringUtils.concat("有效积分:", arguments.getString("有效积分")));
        String[] objArr2 = new String[2];
        objArr2[0] = "累计消费金额:";
        objArr2[1] = z ? AppUtil.formatAmount(arguments.get("累计消费金额")) : "***";
        textView11.setText(StringUtils.concat(objArr2));
        ((Button) view.findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MemberCardDetailFragment.this.dismiss();
            }
        });
    }
}
