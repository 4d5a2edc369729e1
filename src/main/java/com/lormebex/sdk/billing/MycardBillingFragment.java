/*
 * Lets the user pay through a two-step picker. When the activity is ready, it reads the payment
 * and pay info from its arguments and fetches a list of factories. For the chosen factory, it then
 * fetches that factory's products. Showing the factories triggers the product fetch for the first
 * one, and showing products makes the first product the selected one. The pay button later sends
 * that product's price and service id to /p/pay.do on a ProgressTask. A reply with code 100000
 * presets the activity result and replaces the container with a WebPayFragment for the returned
 * URL.
 */
package com.lormebex.sdk.billing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.ProgressTask;
import com.lormebex.sdk.SdkConstants.ParamNames;
import com.lormebex.sdk.adapter.ItemAdapter;
import com.lormebex.sdk.bean.FactoryItem;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.bean.ProductItem;
import com.lormebex.sdk.json.JsonArray;
import com.lormebex.sdk.json.JsonResult;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.RequestBuilder;
import com.lormebex.sdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments must carry a Payment under ParamNames.payment and a pay-info Bundle under
 * ParamNames.payInfoKey, because onActivityCreated reads both and uses them directly.
 */
public class MycardBillingFragment extends Fragment {

    private TextView introText;
    protected TextView summaryTitle;
    private Button payButton;
    /**
     * Each popup is built on the first list that reaches it and then kept, so later lists reuse
     * the same window.
     */
    private PopupWindow cardPopup, amountPopup;
    private RelativeLayout cardChoice, amountChoice;
    private TextView cardText, amountText;
    private ImageView cardArrow, amountArrow;
    /**
     * Kept so that a product list for another factory can replace the items shown in the existing
     * amount popup.
     */
    private ItemAdapter amountAdapter;
    /**
     * Read from the pay info, but the order request sends selectedProduct.price as the amount
     * rather than this value.
     */
    protected Float amount;
    protected String serverId, roleId, product, extraInfo;
    protected Payment payment;
    /**
     * Null until the first product list is shown. It is then set to that list's first item and
     * changed by taps in the amount popup. startPayment reads its price and serviceId, so products
     * must have loaded before the pay button is used.
     */
    protected ProductItem selectedProduct;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout and every view id are resolved by name through ResourceUtil rather than
        // through generated R constants.
        View view = inflater.inflate(ResourceUtil.getLayout(
                getActivity(), "fragment_billing"), container, false);
        introText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(),
                "intro"));
        summaryTitle = (TextView) view.findViewById(ResourceUtil.getId(
                getActivity(), "summary_title"));
        payButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(),
                "pay"));

        cardChoice = (RelativeLayout) view.findViewById(ResourceUtil.getId(getActivity(), "card_choice"));
        cardText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "tv_card"));
        // Both choice rows contain a child with the id name arrow_tag. Each arrow is therefore
        // looked up inside its own row; a lookup on the whole view would return the first match
        // for both.
        cardArrow = (ImageView) cardChoice.findViewById(ResourceUtil.getId(getActivity(), "arrow_tag"));

        amountChoice = (RelativeLayout) view.findViewById(ResourceUtil.getId(getActivity(), "amount_choice"));
        amountText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "tv_amount"));
        amountArrow = (ImageView) amountChoice.findViewById(ResourceUtil.getId(getActivity(), "arrow_tag"));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // The pay-info bundle is kept as a final local so the pay button's listener can hand it to
        // startPayment.
        payment = args.getParcelable(ParamNames.payment);
        final Bundle payInfoBundle = args.getBundle(ParamNames.payInfoKey);
        amount = payInfoBundle.getFloat(ParamNames.amount);
        product = payInfoBundle.getString(ParamNames.product);
        extraInfo = payInfoBundle.getString(ParamNames.extraInfo);
        serverId = payInfoBundle.getString(ParamNames.serverId);
        roleId = payInfoBundle.getString(ParamNames.roleId);
        introText.setText(payment.getSummary(getActivity()));

        ((PaymentActivity) getActivity()).setTitle(ResourceUtil.getString(getActivity(), "title_mycard_billing"));
        summaryTitle.setText(ResourceUtil.getString(
        		getActivity(), "summary_title"));
        payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The request itself is built from the fields set above and from selectedProduct,
                // not from the bundle passed here.
                startPayment(getActivity(), payment, payInfoBundle);
            }
        });

        // Starts the load chain: factories first, then the products of the default factory.
        loadFactories();
    }

    /**
     * Fetches the factory list off the main thread and shows it. On a null response, a missing
     * Table array, a parse exception or an empty list, nothing is shown and the card row gets no
     * click listener.
     */
    private void loadFactories() {
        new ProgressTask<Void, Void, List<FactoryItem>>(getActivity()) {

            protected List<FactoryItem> fetchFactories(Void... params) {
                // Sent with no parameters, this path is read as a factory list. loadProducts calls
                // the same path with FactoryServiceID and reads the result as that factory's
                // products.
                ApiResponse response = RequestBuilder
                        .with(getActivity())
                        .path("/v1/pay/mycard_billing_info.do")
                        .execute();
                if (response != null) {
                    try {
                        JsonResult data = (JsonResult) response.getData();
                        // Each row of the Table array becomes one FactoryItem from its
                        // FactoryServiceID and FactoryName, in server order; three rows give a
                        // list of three.
                        JsonArray table = data.getArray("Table");
                        if (table != null) {
                            List<FactoryItem> factories = new ArrayList<FactoryItem>();
                            for (int i = 0; i < table.length(); i++) {
                                JsonResult item = table.getObject(i);
                                FactoryItem factory = new FactoryItem();
                                factory.serviceId = item.getString("FactoryServiceID");
                                factory.name = item.getString("FactoryName");
                                factories.add(factory);
                            }
                            return factories;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Null covers a missing response, a missing Table array and any exception while
                // parsing.
                return null;
            }

            protected void onFactoriesLoaded(List<FactoryItem> factories) {
                if (factories != null && !factories.isEmpty())
                    showFactories(factories);
                // Hands the result on to ProgressTask's own onPostExecute once the list has been
                // shown.
                super.onPostExecute(factories);
            }

            @Override
            protected void onPostExecute(List<FactoryItem> result) {
                // onPostExecute and doInBackground only forward to the named helpers, which hold
                // the logic.
                onFactoriesLoaded(result);
            }

            @Override
            protected List<FactoryItem> doInBackground(Void... params) {
                return fetchFactories(params);
            }
        }.execute();
    }

    /**
     * Requires a non-empty list, because element 0 becomes the default; loadFactories checks this
     * before calling.
     */
    private void showFactories(List<FactoryItem> factories) {
        final FactoryItem defaultFactory = factories.get(0);
        cardText.setText(defaultFactory.name);
        if (cardPopup == null) {
            ListView listView = new ListView(getActivity());
            // The popup width is taken from the card row's width when the first list arrives, and
            // it is not changed afterwards.
            cardPopup = new PopupWindow(listView, cardChoice.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            // The adapter is bound to the first factory list only, since this block runs once.
            listView.setAdapter(new ItemAdapter(getActivity(), factories));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Adapter adapter = parent.getAdapter();
                    // Reads the tapped factory back from the adapter, relabels the row and closes
                    // the popup. It then reloads products for that factory, which resets the
                    // selected product to that list's first item.
                    FactoryItem selectedFactory = (FactoryItem) adapter.getItem(position);
                    cardText.setText(selectedFactory.getLabel());
                    cardPopup.dismiss();
                    loadProducts(selectedFactory.serviceId);
                }
            });
            cardPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Pairs with the up arrow set when the popup opens, so any dismissal returns
                    // the arrow to its closed state.
                    cardArrow.setImageResource(ResourceUtil.getDrawableId(
                            getActivity(), "ic_arrow_down"));
                }
            });
            // A background is set together with focusable and outside-touchable so that a touch
            // outside or the back key closes the popup. That closing runs the dismiss listener
            // above.
            cardPopup.setBackgroundDrawable(new BitmapDrawable());
            cardPopup.setFocusable(true);
            cardPopup.setOutsideTouchable(true);
        }
        // Attached only once a factory list has been shown, so the row cannot open an empty or
        // missing popup.
        cardChoice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cardPopup.showAsDropDown(cardChoice);
                cardArrow.setImageResource(ResourceUtil.getDrawableId(getActivity(),
                        "ic_arrow_up"));
            }
        });

        // Loads products for the first factory straight away, so a product is selected without any
        // tap.
        loadProducts(defaultFactory.serviceId);
    }

    /**
     * Places an order for selectedProduct. The sub gateway id is qualified with
     * MycardBillingFragment.this because the parameter named payment shadows the field.
     */
    protected void startPayment(FragmentActivity context, final Payment payment,
            final Bundle payInfo) {
        new ProgressTask<Void, Void, ApiResponse>(getActivity()) {

            protected ApiResponse requestOrder(Void... params) {
                return RequestBuilder
                        .with(getActivity())
                        .path("/p/pay.do")
                        .param(ParamNames.appId, GumpSDK.appId)
                        .param(ParamNames.appKey, GumpSDK.appKey)
                        .param(ParamNames.userId, GumpSDK.userId)
                        .param(ParamNames.serverId, serverId)
                        .param(ParamNames.roleId, roleId)
                        .param(ParamNames.product, product)
                        .param(ParamNames.amount,
                                selectedProduct.price)
                        .param(ParamNames.extraInfo, extraInfo)
                        .param(ParamNames.subPayGateId, MycardBillingFragment.this.payment.id)
                        .param(ParamNames.channelId, GumpSDK.extraInfo)
                        .param(ParamNames.serviceId, selectedProduct.serviceId).execute();

            }

            protected void handleOrderResponse(ApiResponse response) {
                if (response != null) {
                    Log.d("MycardBillingFragment result:", response.getBody() + "");
                    JsonResult result = (JsonResult) response.getData();
                    // Only code 100000 leads on to the web page. A reply with other data does
                    // nothing beyond the super call, and only a null response shows the pay_error
                    // toast.
                    if (result != null && result.getInt("code") == 100000) {
                        int order = result.getInt(ParamNames.orderId);
                        String paymentUrl = result.getString(ParamNames.url);
                        Intent intent = new Intent();
                        // The activity result is preset before the web page opens. Leaving the
                        // payment page still reports result code 3 with this order id and the
                        // extra info.
                        intent.putExtra(ParamNames.resultCode, 3);
                        intent.putExtra(ParamNames.resultMessage, "Return back");
                        intent.putExtra(ParamNames.orderId, order);
                        intent.putExtra(ParamNames.extraInfo, extraInfo);
                        getActivity().setResult(Activity.RESULT_OK, intent);

                        // The container is replaced with a back stack entry, so back returns from
                        // the web page to this screen; the result set above remains.
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.addToBackStack(null);
                        WebPayFragment fragment = new WebPayFragment();
                        Bundle args = new Bundle();
                        args.putString(ParamNames.url, paymentUrl);
                        fragment.setArguments(args);
                        transaction.replace(ResourceUtil.getId(getActivity(), "container"), fragment).commit();
                    }
                } else {
                    Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "pay_error"), Toast.LENGTH_SHORT).show();
                }
                // Passes the response on to ProgressTask's own onPostExecute after handling it.
                super.onPostExecute(response);
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                handleOrderResponse(result);
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return requestOrder(params);
            }
        }.execute();
    }

    /**
     * Fetches the products of one factory by sending its FactoryServiceID. Each Table row becomes
     * a ProductItem with StoreProductServiceId, GameProductName and Price.
     */
    private void loadProducts(final String factoryServiceId) {
        new ProgressTask<Void, Void, List<ProductItem>>(getActivity()) {

            protected List<ProductItem> fetchProducts(Void... params) {
                ApiResponse response = RequestBuilder
                        .with(getActivity())
                        .path("/v1/pay/mycard_billing_info.do")
                        .param("FactoryServiceID", factoryServiceId)
                        .execute();
                if (response != null) {
                    try {
                        JsonResult data = (JsonResult) response.getData();
                        JsonArray table = data.getArray("Table");
                        if (table != null) {
                            List<ProductItem> products = new ArrayList<ProductItem>();
                            for (int i = 0; i < table.length(); i++) {
                                JsonResult item = table.getObject(i);
                                ProductItem product = new ProductItem();
                                product.serviceId = item.getString("StoreProductServiceId");
                                product.name = item.getString("GameProductName");
                                // Price is read as an int, and this value is what startPayment
                                // sends as the amount.
                                product.price = item.getInt("Price");
                                products.add(product);
                            }
                            return products;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            protected void onProductsLoaded(List<ProductItem> products) {
                // On failure or an empty list showProducts is skipped, so the previous
                // selectedProduct and the popup's previous items remain.
                if (products != null && !products.isEmpty())
                    showProducts(products);
                super.onPostExecute(products);
            }

            @Override
            protected void onPostExecute(List<ProductItem> result) {
                onProductsLoaded(result);
            }

            @Override
            protected List<ProductItem> doInBackground(Void... params) {
                return fetchProducts(params);
            }
        }.execute();
    }

    /**
     * Requires a non-empty list; onProductsLoaded checks this before calling.
     */
    private void showProducts(List<ProductItem> products) {
        final ProductItem defaultProduct = products.get(0);
        amountText.setText(defaultProduct.name);
        // Reset to the first product on every load, so switching factory discards a product chosen
        // from the previous list.
        selectedProduct = defaultProduct;
        // The first call builds the popup around this list. Later calls, after a factory change,
        // keep the popup and swap in the new items.
        if (amountPopup == null) {
            ListView listView = new ListView(getActivity());
            amountPopup = new PopupWindow(listView, amountChoice.getWidth(),ViewGroup.LayoutParams.WRAP_CONTENT);
            amountAdapter = new ItemAdapter(getActivity(), products);
            listView.setAdapter(amountAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Adapter adapter = parent.getAdapter();
                    ProductItem selectedProduct = (ProductItem) adapter.getItem(position);
                    amountText.setText(selectedProduct.getLabel());
                    // Qualified because the local of the same name hides the field. This field is
                    // what the pay request reads.
                    MycardBillingFragment.this.selectedProduct = selectedProduct;
                    amountPopup.dismiss();
                }
            });
            amountPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    amountArrow.setImageResource(ResourceUtil.getDrawableId(
                            getActivity(), "ic_arrow_down"));
                }
            });
            amountPopup.setBackgroundDrawable(new BitmapDrawable());
            amountPopup.setFocusable(true);
            amountPopup.setOutsideTouchable(true);
        } else {
            amountAdapter.setItems(products);
            // The adapter is notified so the existing list view redraws with the new factory's
            // products.
            amountAdapter.notifyDataSetChanged();
        }
        // Set again on every load; each listener opens the same stored popup.
        amountChoice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                amountPopup.showAsDropDown(amountChoice);
                amountArrow.setImageResource(ResourceUtil.getDrawableId(getActivity(),"ic_arrow_up"));
            }
        });
    }

}
