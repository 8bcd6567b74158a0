/*
 * Adapts the shared bill entry screen to a payment bill. initDepartLayout relabels and hides
 * sections through findCachedView, which caches view lookups until onDestroyView clears them.
 * onChildReturn adds payment-specific extras to the intent for the partner, settlement and
 * pay-account views. onActivityResult fills the earlier prepaid and payable amounts from returned
 * extras. applyDefaults copies store, partner and account defaults from fixed list positions into
 * the bill.
 */
package app.order2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.resources.R;
import com.fensatra.resources.Resources2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.order3.AppUtil;
import app.order3.StringUtils;

public final class PaymentInfoFragment extends BillOrderFragment {
   // views looked up by id, kept until the view is destroyed
   private HashMap viewCache;

   @Override
   protected void initDepartLayout() {
      // super runs first, so these changes override the base layout. Four labels become 此前预付,
      // 此前应付, 付款账户 and 付款金额. The arrival section is shown, and the outbound store, prepaid and
      // paid rows are hidden.
      super.initDepartLayout();
      ((LinearLayout) this.findCachedView(Resources2.Id.arrivallayout)).setVisibility(View.VISIBLE);
      ((LinearLayout) this.findCachedView(Resources2.Id.outstorelayout)).setVisibility(View.GONE);
      ((TextView) this.findCachedView(Resources2.Id.alreadyprepayname)).setText("此前预付");
      ((TextView) this.findCachedView(Resources2.Id.alreadypayname)).setText("此前应付");
      ((TextView) this.findCachedView(Resources2.Id.payaccountname)).setText("付款账户");
      ((TextView) this.findCachedView(Resources2.Id.paymoneyname)).setText("付款金额");
      ((LinearLayout) this.findCachedView(Resources2.Id.alreadyprepaylayout)).setVisibility(View.GONE);
      ((LinearLayout) this.findCachedView(Resources2.Id.alreadypaylayout)).setVisibility(View.GONE);
   }

   @Override
   public View findCachedView(int viewId) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View) this.viewCache.get(viewId);
      // A lookup that finds nothing stores null, which reads back as a miss, so it is retried on
      // the next call. Before the view exists or after it is destroyed, null is returned and
      // nothing is cached.
      if (view == null) {
         View root = this.getView();
         if (root == null) {
            return null;
         }

         view = root.findViewById(viewId);
         viewCache.put(viewId, view);
      }

      return view;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Cached views belong to the destroyed hierarchy. Clearing them stops a recreated view from
      // receiving stale references.
      clearViewCache();
   }

   @Override
   protected void bindStoreSelection() {
      super.bindStoreSelection();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
      if (intent != null) {
         Bundle extras = intent.getExtras();
         if (extras != null) {
            // Only resultCode 1 with a non-zero requestCode is handled. The prepay is formatted to
            // StringUtils.AMOUNT_SCALE. The payable shown is 此前应付 minus 此前应收, so 100 and 30 give
            // 70.
            switch (resultCode) {
               case 1:
                  if (requestCode != 0) {
                     String prepay = AppUtil.formatString(AppUtil.toBigDecimal(extras.getString("此前预付")),
                           StringUtils.AMOUNT_SCALE);
                     setAlreadyprepay(prepay);
                     String pay = AppUtil.formatString(AppUtil.toBigDecimal(extras.getString("此前应付"))
                           .subtract(AppUtil.toBigDecimal(extras.getString("此前应收"))));
                     setAlreadypay(pay);
                  }
                  break;
               default:
                  break;
            }
         }
      }
   }

   @Override
   protected void onChildReturn(int viewId, Intent it) {
      super.onChildReturn(viewId, it);
      switch(viewId) {
      case R.id.partnername:
      case R.id.docsettle:
         // These extras are added after super, so they replace any same-named extras the base put
         // on the intent.
         it.putExtra("custtype", 4);
         break;
      case R.id.pay_account:
         it.putExtra("payorin", 1);
         break;
      default:
      }

   }

   @Override
   protected void applyDefaults(List<? extends Map<String, String>> defaultList) {
      super.applyDefaults(defaultList);
      // defaultList needs at least 7 entries: position 5 is the store, 3 the partner and 6 the
      // account. The store default applies only when no store is set yet (id <= 0). Partner and
      // account replace the current ones whenever the id differs. A missing name becomes an empty
      // string.
      Map<String, String> store = defaultList.get(5);
      int storeId = AppUtil.toInt(store.get("基本信息ID"));
      if (storeId > 0 && this.getStoreid() <= 0) {
         this.setStoreid(storeId);
         String name = store.get("名称");
         this.setStock(name == null ? "" : name);
      }

      Map<String, String> partner = defaultList.get(3);
      int partnerId = AppUtil.toInt(partner.get("基本信息ID"));
      if (partnerId > 0 && partnerId != this.getPartnerid()) {
         this.setPartnerid(partnerId);
         String name = partner.get("名称");
         this.setPartner(name == null ? "" : name);
         // The partner's add value is kept in the data bundle under 往来单位地址.
         this.getDataBundle().putString("往来单位地址", partner.get("add"));
      }

      Map<String, String> account = defaultList.get(6);
      int accountId = AppUtil.toInt(account.get("基本信息ID"));
      if (accountId > 0 && accountId != this.getAccountid()) {
         this.setAccountid(accountId);
         String name = account.get("名称");
         this.setAccount(name == null ? "" : name);
         this.getDataBundle().putBoolean("flagaccount", false);
      }

   }

   @Override
   public void clearViewCache() {
      // Null when no lookup has happened since creation, in which case there is nothing to clear.
      if (this.viewCache != null) {
         this.viewCache.clear();
      }

   }
}
