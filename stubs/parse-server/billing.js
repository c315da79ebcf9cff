// STAND-IN for Stripe billing (Stripe is not rebuilt). Customer store: class BillingCustomer (master-key
// only), one object per customer: customerId (= _User.stripeCustomerID), cards [{id, brand, last4,
// exp_month, exp_year}], charges [{amount (cents), requestId, created}]. Every customer starts with no
// card (unpaid); only test code gives one a card, by REST with the master key (see README.md).
const crypto = require('crypto');
const master = { useMasterKey: true };

async function customer(customerId) {
  if (!customerId || typeof customerId !== 'string') throw new Parse.Error(Parse.Error.INVALID_VALUE, 'customerID is required');
  const c = await new Parse.Query('BillingCustomer').equalTo('customerId', customerId).first(master);
  if (!c) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `No such customer: ${customerId}`);
  return c;
}

// The raw ephemeral key JSON (a String) naming the customer and its cards.
async function ephemeralKey(customerId) {
  const cards = (await customer(customerId)).get('cards') || [];
  const now = Math.floor(Date.now() / 1000);
  const rand = () => crypto.randomBytes(12).toString('hex');
  return JSON.stringify({
    id: `ephkey_${rand()}`, object: 'ephemeral_key', secret: `ek_local_${rand()}`, created: now, expires: now + 3600, livemode: false,
    associated_objects: [{ type: 'customer', id: customerId }],
    customer: {
      id: customerId, object: 'customer', default_source: cards.length ? cards[0].id : null,
      sources: { object: 'list', data: cards.map((k) => ({ id: k.id, object: 'card', brand: k.brand, last4: k.last4, exp_month: k.exp_month, exp_year: k.exp_year })) },
    },
  });
}

// Charges the customer's first card; refuses when the customer has none.
async function charge(customerId, amount, requestId) {
  const c = await customer(customerId);
  if (!(c.get('cards') || []).length) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'Payment failed: no card on file');
  c.add('charges', { amount, requestId, created: new Date().toISOString() });
  await c.save(null, master);
}

module.exports = { ephemeralKey, charge };
