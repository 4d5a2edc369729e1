/*
 * Shows up to six price choices from a Payment passed in the fragment arguments and sells the
 * chosen one through Google Play in-app billing. onActivityCreated fills the choices, wires the
 * pay button and builds the static IabHelper, whose setup queries the inventory and consumes any
 * purchases still held. Pressing pay first asks the server for an order, then launches the
 * purchase flow with the order id as the developer payload. A finished purchase is sent to the
 * server for checking and consumed at the same time. The server's answer code becomes the activity
 * result, and onDestroy disposes the helper.
 */
package com.lormebex.sdk.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.iab.billing.helper.util.IabHelper;
import com.iab.billing.helper.util.IabResult;
import com.iab.billing.helper.util.Inventory;
import com.iab.billing.helper.util.Purchase;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.SdkConstants;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.bean.Ratio;
import com.lormebex.sdk.json.JsonResult;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.RequestBuilder;
import com.lormebex.sdk.ProgressTask;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.view.RadioGroup;

import java.util.List;

public class GooglePayFragment extends Fragment {
	
	/**
	 * Index i here, in choiceIds and in payment.ratios all refer to the same choice, so the three
	 * must stay in the same order.
	 */
	private RadioButton[] choiceButtons = new RadioButton[6];
	private RadioGroup choiceGroup;
	private TextView introText;
	private Button payButton;
	private Payment payment;
	private String extraInfo;
	/**
	 * Filled from the server's order reply before the purchase flow starts, and later returned to
	 * the caller in the result intent.
	 */
	private int orderId;
	
	/**
	 * Resource id names of the six buttons, looked up at runtime; both onCreateView and the pay
	 * click turn an index into a view id through this array.
	 */
	private String[] choiceIds = new String[]{
			"choice1",
			"choice2",
			"choice3",
			"choice4",
			"choice5",
			"choice6"
	};
	// The helper object
    public static IabHelper billingHelper;
    
    /**
     * Replaced by payment.publicKey in onActivityCreated before the helper is built from it.
     */
    private String publicKey = "";
    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Layout and view ids are resolved by name through ResourceUtil, so the names used here
		// must exist in the host app's resources.
		View view = inflater.inflate(ResourceUtil.getLayout(getActivity(), "fragment_gp"), container, false);
		
		choiceGroup = (RadioGroup)view.findViewById(ResourceUtil.getId(getActivity(), "choices"));
		payButton = (Button)view.findViewById(ResourceUtil.getId(getActivity(), "pay"));
		introText = (TextView)view.findViewById(ResourceUtil.getId(getActivity(), "intro"));
		
		for(int i = 0; i < choiceButtons.length; i++){
			choiceButtons[i] = (RadioButton)view.findViewById(ResourceUtil.getId(getActivity(), choiceIds[i]));
		}
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		
		// The fragment expects its arguments to carry a Payment and a payInfo bundle with amount,
		// extraInfo, serverId and roleId.
		payment = args.getParcelable(SdkConstants.ParamNames.payment);
		publicKey = payment.publicKey;
		
		final Bundle payInfo = args.getBundle(SdkConstants.ParamNames.payInfoKey);
		final float amount = payInfo.getFloat(SdkConstants.ParamNames.amount);
		extraInfo =  payInfo.getString(SdkConstants.ParamNames.extraInfo);
		final String serverId = payInfo.getString(SdkConstants.ParamNames.serverId);
		final String roleId = payInfo.getString(SdkConstants.ParamNames.roleId);
		
		((PaymentActivity)getActivity()).setTitle(ResourceUtil.getString(getActivity(), "title_gp"));
		
		// The first ratios.size() buttons show price plus currency and the rest are made
		// INVISIBLE, which keeps their space. A ratio whose price equals the requested amount is
		// checked and its reward shown. For example, ratios priced 0.99 and 4.99 with amount 4.99
		// check the second button and hide buttons 3 to 6.
		if(payment.ratios != null && !payment.ratios.isEmpty()){
			for(int i = 0; i < choiceButtons.length; i++){
				if(i < payment.ratios.size()){
					Ratio ratio = payment.ratios.get(i);
					choiceButtons[i].setText(ratio.price + " " + payment.currency);
					
					if(ratio.price == amount){
						introText.setText(ratio.rewardAmount + ratio.rewardName);
						choiceGroup.check(choiceButtons[i].getId());
					}
				}else{
					choiceButtons[i].setVisibility(View.INVISIBLE);
				}
			}
		}else{
			// With no ratios the whole choice group is hidden.
			choiceGroup.setVisibility(View.GONE);
		}
		
		// Maps the checked button back to its ratio by position and shows that ratio's reward. An
		// id matching none of the six leaves the text unchanged.
		choiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Ratio ratio = null;
				if(checkedId == ResourceUtil.getId(getActivity(), "choice1")){
					ratio = payment.ratios.get(0);
				}else if(checkedId == ResourceUtil.getId(getActivity(), "choice2")){
					ratio = payment.ratios.get(1);
				}else if(checkedId == ResourceUtil.getId(getActivity(), "choice3")){
					ratio = payment.ratios.get(2);
				}else if(checkedId == ResourceUtil.getId(getActivity(), "choice4")){
					ratio = payment.ratios.get(3);
				}else if(checkedId == ResourceUtil.getId(getActivity(), "choice5")){
					ratio = payment.ratios.get(4);
				}else if(checkedId == ResourceUtil.getId(getActivity(), "choice6")){
					ratio = payment.ratios.get(5);
				}
				
				if(ratio != null){
					introText.setText(ratio.rewardAmount + ratio.rewardName);
				}
			}
		});
		
		// When no ratio matched the amount, the sixth choice is checked. The listener is already
		// attached, so this also updates the intro text.
		if(choiceGroup.getCheckedRadioButtonId() == -1){
			choiceGroup.check(ResourceUtil.getId(getActivity(), "choice6"));
		}
		
		payButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Finds the index of the checked button and orders the ratio at that index. With
				// nothing checked the click does nothing.
				for(int i = 0; i < choiceIds.length; i++){
					if(choiceGroup.getCheckedRadioButtonId() == ResourceUtil.getId(getActivity(), choiceIds[i])){
						Ratio ratio = payment.ratios.get(i);
						Log.d("GoogleFragment", "product " +ratio.productId + ",price:"+ ratio.price);
						requestOrder(ratio.productId, extraInfo, ratio.price, serverId, roleId);
						return;
					}
				}
			}
		});
		
		// Create the helper, passing it our context and the public key
        billingHelper = new IabHelper(getActivity(), publicKey);

        // Setup runs asynchronously. On success the inventory is queried so that leftover
        // purchases are consumed before a new one is made.
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("GoogleFragment", "Setup finished.");

                if (!result.isSuccess()) {
                    Log.d("GoogleFragment", "Problem setting up in-app billing: " + result);
                    return;
                }
                
                // The helper may have been disposed in onDestroy while setup was running.
                if(billingHelper == null) return;
                
                // IAB is set up. Now, let's get an inventory of stuff we own.
                Log.d("GoogleFragment", "Setup successful. Querying inventory.");
                
                billingHelper.queryInventoryAsync(inventoryListener);
            }
        });
	}
	
	/**
	 * Asks the server to create an order for the chosen product. The request carries app
	 * credentials, user id, price, server and role, and the payment gateway id. Only code 100000
	 * with data.orderId moves on to the purchase flow. Any other reply, or a failed network check
	 * that yields null, just ends the progress task.
	 */
	private void requestOrder(final String product, final String extraInfo, final float payPrice, final String serverId, final String roleId){
		Log.d("GoogleFragment", "amount:"+payPrice);
		new ProgressTask<Void, Void, ApiResponse>(getActivity()){

			@Override
			protected ApiResponse doInBackground(Void... arg0) {
				if(!checkNetwork())
					return null;
				
				
				return RequestBuilder.with(getActivity()).path("/v1/order/generate.do")
						.param(SdkConstants.ParamNames.appId, GumpSDK.appId)
						.param(SdkConstants.ParamNames.appKey, GumpSDK.appKey)
						.param(SdkConstants.ParamNames.product, product)
						.param(SdkConstants.ParamNames.extraInfo, extraInfo)
						.param("payType", "gp")
						.param(SdkConstants.ParamNames.pinNo, GumpSDK.userId)						
						.param(SdkConstants.ParamNames.amount, payPrice)
						.param(SdkConstants.ParamNames.serverId, serverId)
						.param(SdkConstants.ParamNames.roleId, roleId)
						.param(SdkConstants.ParamNames.subPayGateId, payment.id)
						.param(SdkConstants.ParamNames.channelId, GumpSDK.extraInfo)
						.execute();
			}
			
			@Override
			  protected void onPostExecute(ApiResponse response) {
				if (response != null) {
					Log.d("GoogleFragment", "" + response.getBody());
					JsonResult json = (JsonResult) response.getData();
					if (json != null) {
						if (json.getInt("code") == 100000) {
							JsonResult data = json.getObject("data");
							// Kept in the field so verifyPurchase can put it in the result intent.
							orderId = data.getInt("orderId");
							launchPurchase(orderId, product);
							
						}
					}
				}
				super.onPostExecute(response);
			}
			
		}.execute();
	}

    protected void launchPurchase(int orderNum, String sku){
    	// The order id as a decimal string becomes the developer payload attached to the Google
    	// purchase; order 5821 gives the payload "5821". The outcome comes back through
    	// onActivityResult with RC_REQUEST, which the helper routes to purchaseListener.
    	String payload = orderNum + "";
        billingHelper.launchPurchaseFlow(getActivity(), sku, RC_REQUEST, purchaseListener, payload);
    }
    
    // Callback for when the inventory query is finished
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d("GoogleFragment", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.d("GoogleFragment", "Query inventory was successful.");

            // Purchases still owned are consumed
            List<Purchase> list = inventory.getAllPurchases();

            if (list != null && !list.isEmpty()) {
                Log.d("GoogleFragment", "We have gas. Consuming it.");
                // Results arrive in multiConsumeListener. The early return skips the final log
                // line.
                billingHelper.consumeAllAsync(list, multiConsumeListener);
                return;
            }

            Log.d("GoogleFragment", "Initial inventory query finished; enabling main UI.");
		}
	};
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			 Log.d("GoogleFragment", "Purchase finished: " + result + ", purchase: " + purchase);

             // if we were disposed of in the meantime, quit.
             if (billingHelper == null) return;

             if (result.isFailure()) {
                 return;
             }
             
             Log.d("GoogleFragment", "Purchase successful.");
             // Server verification and consumption start together. Only the verification reply
             // sets the activity result and closes the activity.
             verifyPurchase(purchase);
             billingHelper.consumeAsync(purchase, consumeListener);
             
		}
	};
	
	 // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
		
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d("GoogleFragment", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) return;

                Log.d("GoogleFragment", "consume result:"+ result);
		}
	};
	
    // Called when consumption of several purchases is complete
    IabHelper.OnConsumeMultiFinishedListener multiConsumeListener = new IabHelper.OnConsumeMultiFinishedListener() {
		
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchase, List<IabResult> result) {
			// Failed consumptions are only logged; nothing is retried.
			for(IabResult r: result){
				if(!r.isSuccess()){
					Log.d("GoogleFragment", "comsume fail :" + r +"," + r.getMessage());
				}
			}
			
			Log.d("GoogleFragment", "multi purchases consumed");
			
		}
	};
	
	/**
	 * Sends the purchase's original JSON and its signature to the server, then ends the payment
	 * activity.
	 */
	private void verifyPurchase(final Purchase purchase) {
		new ProgressTask<Void, Void, ApiResponse>(getActivity()){

			@Override
			protected ApiResponse doInBackground(Void... args) {
				if(!checkNetwork())
					return null;
				
				return RequestBuilder.with(getActivity()).path("/v1/pay/gp.do")
						.param("appId", GumpSDK.appId)
						.param("channelId", GumpSDK.extraInfo)
						.param("purchase", purchase.getOriginalJson())
						.param("sig", purchase.getSignature())
						.execute();
			}
			
			@Override
			protected void onPostExecute(ApiResponse response) {
				// Stays -1 when there was no response or no JSON, which yields RESULT_CANCELED.
				int code = -1;
				if (response != null) {
					JsonResult json = (JsonResult) response.getData();
					if (json != null) {
						code = json.getInt("code");
					}
				}
				final Intent intent = new Intent();
				intent.putExtra("code", code);
				intent.putExtra("msg", "");
				intent.putExtra("orderId", orderId);
				intent.putExtra("extraInfo", extraInfo);
				// Only server code 100000 counts as success. The intent carries the code, orderId
				// and extraInfo in either case.
				getActivity().setResult(code == 100000 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
				getActivity().finish();
				super.onPostExecute(response);
			}
			
		}.execute();
	}
	
	// We're being destroyed; dispose of the helper here.
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("GoogleFragment", "Destroying helper.");
        // The helper is static, so nulling it makes pending callbacks that check for null return
        // early.
        if (billingHelper != null) {
        	billingHelper.dispose();
        	billingHelper = null;
        }
    }

    final static int RC_REQUEST = 10001; // request code for the purchase UI
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("GoogleFragment", "onActivityResult("+requestCode+","+resultCode+","+data);
        // With the helper gone, results are dropped. Otherwise the helper sees them first, and
        // only results it does not claim reach the superclass.
        if (billingHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d("GoogleFragment", "onActivityResult handled by IABUtil.");
        }
    }
}
