/*
 * Shows a member card's details in a dialog built from the arguments Bundle given to newInstance.
 * onCreateView inflates the layout and sets the activity title, then onViewCreated copies each
 * argument into a labelled TextView. The balance and total-spent amounts are formatted only when
 * the isshowprice flag is true, and are otherwise masked as ***. The confirm button closes the
 * dialog.
 */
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
    /**
     * Attaches the given bundle as the fragment's arguments; onViewCreated reads every value from
     * there, so the bundle must carry the card keys and may carry isshowprice.
     */
    public static DialogFragment newInstance(Bundle bundle) {
        DialogFragment memberCardDetailFragment = new MemberCardDetailFragment();
        memberCardDetailFragment.setArguments(bundle);
        return memberCardDetailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // This sets the host activity's title, not the dialog's.
        getActivity().setTitle("详情");
        return layoutInflater.inflate(R.layout.membercarddetail, viewGroup);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        Bundle arguments = getArguments();
        // A missing flag reads as false, so amounts stay hidden unless the caller opts in.
        boolean showPrice = arguments.getBoolean("isshowprice", false);
        TextView cardNoView = (TextView) view.findViewById(R.id.cardno);
        TextView cardTypeView = (TextView) view.findViewById(R.id.cardtype);
        TextView holderView = (TextView) view.findViewById(R.id.cardhost);
        TextView sexView = (TextView) view.findViewById(R.id.sex);
        TextView birthdayView = (TextView) view.findViewById(R.id.birthday);
        TextView phoneView = (TextView) view.findViewById(R.id.telphone);
        TextView issueDateView = (TextView) view.findViewById(R.id.issuingdate);
        TextView validDateView = (TextView) view.findViewById(R.id.validdate);
        TextView balanceView = (TextView) view.findViewById(R.id.balance);
        TextView pointsView = (TextView) view.findViewById(R.id.points);
        TextView spentView = (TextView) view.findViewById(R.id.spentmoney);
        // Each label is joined with the raw argument; the card fields are read with getString, so
        // they must be stored as strings under exactly these keys.
        cardNoView.setText(StringUtils.concat("卡号:", arguments.getString("卡号")));
        cardTypeView.setText(StringUtils.concat("卡类型:", arguments.getString("卡类型")));
        sexView.setText(StringUtils.concat("性别:", arguments.getString("性别")));
        holderView.setText(StringUtils.concat("持卡人:", arguments.getString("持卡人")));
        phoneView.setText(StringUtils.concat("持卡人手机:", arguments.getString("持卡人手机")));
        birthdayView.setText(StringUtils.concat("生日:", arguments.getString("生日")));
        issueDateView.setText(StringUtils.concat("发卡日期:", arguments.getString("发卡日期")));
        validDateView.setText(StringUtils.concat("有效日期:", arguments.getString("有效日期")));
        String[] balanceParts = new String[2];
        balanceParts[0] = "储值余额";
        // The amount is read with get() rather than getString, so it may be stored as any type
        // AppUtil.formatAmount accepts; when showPrice is false the value is never read and *** is
        // shown instead.
        balanceParts[1] = showPrice ? AppUtil.formatAmount(arguments.get("储值余额")) : "***";
        balanceView.setText(StringUtils.concat(balanceParts));
        pointsView.setText(StringUtils.concat("有效积分:", arguments.getString("有效积分")));
        String[] spentParts = new String[2];
        spentParts[0] = "累计消费金额:";
        // Same masking rule as the balance: formatted only when showPrice is true.
        spentParts[1] = showPrice ? AppUtil.formatAmount(arguments.get("累计消费金额")) : "***";
        spentView.setText(StringUtils.concat(spentParts));
        ((Button) view.findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the dialog is the only action the view offers.
                MemberCardDetailFragment.this.dismiss();
            }
        });
    }
}
