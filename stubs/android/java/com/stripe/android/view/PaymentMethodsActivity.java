// Stand-in for the Stripe Android SDK (com.stripe.android), written from the app's callers: lists the current
// customer's cards from CustomerSession ("No payment methods" when there are none) and returns the tapped one
// as JSON in the "selected_payment" extra. It adds no card: billing is not rebuilt.
package com.stripe.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.stripe.android.CustomerSession;
import com.stripe.android.model.Card;
import com.stripe.android.model.Customer;
import com.stripe.android.model.CustomerSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows "Loading…", then lists one row per source of the session's customer, labelled with brand
 * and last four digits or else the source type. Shows the error message on failure, or no methods
 * when no session exists.
 */
public class PaymentMethodsActivity extends Activity {
    private LinearLayout content;

    public static Intent newIntent(Context context) {
        return new Intent(context, PaymentMethodsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        setContentView(content);
        show("Payment methods", "Loading\u2026");
        CustomerSession session;
        try {
            session = CustomerSession.getInstance();
        } catch (IllegalStateException e) {
            showSources(Collections.<CustomerSource>emptyList());
            return;
        }
        session.retrieveCurrentCustomer(new CustomerSession.CustomerRetrievalListener() {
            @Override
            public void onCustomerRetrieved(Customer customer) {
                showSources(customer.getSources());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                show("Payment methods", errorMessage);
            }
        });
    }

    private void show(String... lines) {
        content.removeAllViews();
        for (String line : lines) {
            TextView text = new TextView(this);
            text.setText(line);
            text.setPadding(32, 32, 32, 16);
            content.addView(text);
        }
    }

    private void showSources(final List<CustomerSource> sources) {
        if (sources.isEmpty()) {
            show("Payment methods", "No payment methods");
            return;
        }
        show("Payment methods");
        List<String> labels = new ArrayList<>();
        for (CustomerSource source : sources) {
            Card card = source.asCard() != null ? source.asCard()
                    : source.asSource() == null ? null : source.asSource().getSourceTypeModel();
            labels.add(card != null ? card.getBrand() + " \u2022\u2022\u2022\u2022 " + card.getLast4() : source.getSourceType());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("selected_payment", sources.get(position).toString()));
            finish();
        });
        content.addView(list);
    }
}
