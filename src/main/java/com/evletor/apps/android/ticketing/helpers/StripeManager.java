package com.evletor.apps.android.ticketing.helpers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionConfig;
import com.stripe.android.PaymentSessionData;
import com.stripe.android.model.Card;
import com.stripe.android.model.Customer;
import com.stripe.android.model.CustomerSource;
import com.stripe.android.model.Source;
import com.stripe.android.model.SourceCardData;

import timber.log.Timber;

/**
 * Our stripe manager helper class will handle all Stripe related operations
 * such as setting up the Customer session, accessing the user's default source,
 * and retrieving the user's stripe info.
 */
public class StripeManager {


    // --------------------------------------------------------------------------------------- //
    // Interfaces and Listeners for Callbacks
    // --------------------------------------------------------------------------------------- //

    /**
     * Our customer listener which is used to inform the caller of stripe's result
     * when retrieving the customer.
     */
    public interface CustomerListener {
        void onCustomerRetrieved(Customer customer);
        void onError(String errorMessage);
    }

    /**
     * Our default source listener which is used to inform the caller of stripe's result
     * when trying to check if the user has a default source
     */
    public interface DefaultSourceListener {
        void onDefaultSourceRetrieved(boolean hasSource, StripeCard defaultCard);
    }

    /**
     * The error listener to let the caller know when an error has occurred,
     * or when payment selection has been chosen successfully
     */
    public interface PaymentSelectionListener {
        void onPaymentSelectionReceived(PaymentSession paymentSelectionCall);
        void onError(String errorMessage);
    }


    // --------------------------------------------------------------------------------------- //
    // Main Methods
    // --------------------------------------------------------------------------------------- //

    /**
     * Sets up our customer session
     */
    public void setupCustomerSession(final CustomerListener customerListener) {

        Timber.d("StripeManager::setupCustomerSession: setupCustomerSession called");

        // set up our customer session for future requests
        Timber.d("StripeManager::setupCustomerSession: initializing the CustomerSession");
        CustomerSession.initCustomerSession(new StripeEphemeralKeyProvider(new StripeEphemeralKeyProvider.EphemeralKeyListener() {
            @Override
            public void onKeyRetrieved(String responseString) {

                Timber.d("StripeManager::setupCustomerSession:onKeyRetrieved SUCCESS key retrieved.");
                Timber.d("StripeManager::setupCustomerSession: retrieving the current customer");

                try {
                    CustomerSession.getInstance().retrieveCurrentCustomer(new CustomerSession.CustomerRetrievalListener() {
                        @Override
                        public void onCustomerRetrieved(Customer customer) {
                            Timber.d("StripeManager:CustomerSession:onCustomerRetrieved: current customer has been retrieved");
                            if (null != customerListener) {
                                customerListener.onCustomerRetrieved(customer);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Timber.e("StripeManager:CustomerSession:onError: ERROR retrieving customer. error = %s", errorMessage);
                            if (null != customerListener) {
                                customerListener.onError(errorMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    Timber.e("StripeManager:setupCustomerSession:: EXCEPTION ERROR while trying to retrieveCurrentCustomer. error = %s",
                            e.getLocalizedMessage());
                    customerListener.onError(e.getLocalizedMessage());
                }

            }

            @Override
            public void onError(String errorMessage) {
                Timber.e("StripeManager::setupCustomerSession:onError: ERROR failed to retrieve key. error = %s", errorMessage);
                customerListener.onError(errorMessage);
            }
        }));
    }

    /**
     * Here is a method we will use to check if the user has a default source in their Stripe account.
     *
     * @param defaultSourceListener our listener returns whether or not the user has a source, and the card if one was found,
     *                              to be implemented by the calling activity.
     */
    public void checkCustomerDefaultSource(final DefaultSourceListener defaultSourceListener, final Context context) {

        try {
            CustomerSession.getInstance();
        } catch (Exception e) {
            Timber.e("StripeManager:checkCustomerDefaultSource:: ERROR CustomerSession.getInstance() invalid. " +
                    "Probably not initialized before, return false. error = %s", e.getLocalizedMessage());
            defaultSourceListener.onDefaultSourceRetrieved(false, null);
            GenericSharedPreferences.setPrefHasDefaultCardSource(context, false);
            return;
        }

        Timber.d("StripeManager:checkCustomerDefaultSource:: customerSession VALID");
        CustomerSession.getInstance().retrieveCurrentCustomer(new CustomerSession.CustomerRetrievalListener() {
            // on success of a customer retrieval call, we will check if it has default source.
            @Override
            public void onCustomerRetrieved(Customer customer) {
                Timber.d("StripeManager:checkCustomerDefaultSource:onCustomerRetrieved: SUCCESS, customer has been retrieved, check sources");
                // check if default source is empty.
                if (!TextUtils.isEmpty(customer.getDefaultSource())) {
                    // now we will retrieve the source object that the customer names as its default,
                    // wherever it stands among the customer's sources.
                    CustomerSource defaultSource = customer.getSourceById(customer.getDefaultSource());
                    Source source = defaultSource.asSource();
                    Card card = defaultSource.asCard();
                    StripeCard mCard = null;

                    // source is valid
                    if (source != null) {
                        Timber.d("StripeManager:checkCustomerDefaultSource:onCustomerRetrieved: source is valid");
                        SourceCardData data = (SourceCardData) source.getSourceTypeModel();
                        // get the credit card from sources, if one exists create new card object.
                        if (data != null) {
                            mCard = new StripeCard(data.getBrand(), data.getLast4());
                        }
                        // card is valid
                    } else if (card != null) {
                        Timber.d("StripeManager:checkCustomerDefaultSource:onCustomerRetrieved: card is valid");
                        mCard = new StripeCard(card.getBrand(), card.getLast4());
                    }

                    if (mCard == null) {
                        Timber.e("StripeManager:checkCustomerDefaultSource:onCustomerRetrieved: ERROR stripeCard is null! Source type = %s. Default source = %s",
                                defaultSource.getSourceType(), customer.getDefaultSource());
                        defaultSourceListener.onDefaultSourceRetrieved(false, null);
                        GenericSharedPreferences.setPrefHasDefaultCardSource(context, false);
                        return;
                    }

                    Timber.d("StripeManager:checkCustomerDefaultSource:onCustomerRetrieved: FOUND a default source trigger onDefaultSourceRetrieved for positive result");
                    defaultSourceListener.onDefaultSourceRetrieved(true, mCard);
                    GenericSharedPreferences.setPrefHasDefaultCardSource(context, true);
                } else {
                    Timber.e("StripeManager:checkCustomerDefaultSource:onCustomerRetrieved: ERROR no default source found. trigger onDefaultSourceRetrieved for negative result");
                    defaultSourceListener.onDefaultSourceRetrieved(false, null);
                    GenericSharedPreferences.setPrefHasDefaultCardSource(context, false);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Timber.e("StripeManager:checkCustomerDefaultSource:retrieveCurrentCustomer:onError: an ERROR while retrieving customer." +
                        " send default source false. error = %s", errorMessage);
                defaultSourceListener.onDefaultSourceRetrieved(false, null);
                GenericSharedPreferences.setPrefHasDefaultCardSource(context, false);
            }
        });
    }

    /**
     * Let's set up our payment session now and return the PaymentSelection data call
     */
    public void setupPaymentSession(final PaymentSelectionListener paymentSelectionListener, final Activity activity) {

        Timber.d("StripeManager::setupPaymentSession: setupPaymentSession called");

        // --------------------------------------------------------------------------------------- //
        // The newest step that we can queue the user up with is selecting a payment method,
        // whether it be connecting to google pay, or just adding a card.
        // Now we will set up our listener that will allow the user to link a credit card account,
        // choose a shipping address, etc
        // --------------------------------------------------------------------------------------- //
        // first we initialize the payment session call
        // Create shared payment session
        final PaymentSession mPaymentSession = new PaymentSession(activity);
        mPaymentSession.init(new PaymentSession.PaymentSessionListener() {
            @Override
            public void onCommunicatingStateChanged(boolean isCommunicating) {
                Timber.d("StripeManager::setupPaymentSession: onCommunicatingStateChanged called");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Timber.e("StripeManager::setupPaymentSession:onError: ERROR paymentSelection failure. Error = %s",
                        errorMessage);
                if (null != paymentSelectionListener) {
                    paymentSelectionListener.onError(errorMessage);
                }
            }

            @Override
            public void onPaymentSessionDataChanged(PaymentSessionData data) {
                // note: we do not need to check the result of our data since we aren't
                // requiring any shipping information.

                Timber.d("StripeManager::setupPaymentSession:onPaymentSessionDataChanged: SUCCESS paymentSelection data changed. ");
                // return the data to the interface.
                if (null != paymentSelectionListener) {
                    paymentSelectionListener.onPaymentSelectionReceived(mPaymentSession);
                }
            }
        }, new PaymentSessionConfig.Builder()
                // We can optionally disable the shipping info required flag if the order doesn't require
                // shipping.
                .setShippingInfoRequired(false)
                // We can optionally add a flag if the customer requires to select a shipping method
                // that their order will be delivered in the future.
                // An optional flag that will hide the shipping methods. For example, if you're shipping a digital menu product
                .setShippingMethodsRequired(false)
                .build());
    }

}
