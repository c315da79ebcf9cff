// STAND-IN for the push service (FCM/APNs behind Parse push): no push leaves this machine.
// Each push is recorded as a PushRecord object (master-key only) with where (the installation query as a
// JSON string, as parse-server keeps queries: it refuses '$' in nested keys), channels or userIds (the
// targets), data (the payload) and recipients (objectIds of the matching installations).
const master = { useMasterKey: true };

async function record(where, data, targets, recipients) {
  if (!recipients) {
    const q = Parse.Query.fromJSON('_Installation', { where });
    recipients = (await q.find(master)).map((i) => i.id);
  }
  const rec = new Parse.Object('PushRecord');
  await rec.save({ where: JSON.stringify(where), channels: targets.channels || null, userIds: targets.userIds || null, data, recipients }, master);
  return rec;
}

// Cloud code sends through here: send({channels: [...]} or {userIds: [...]}, payload).
function send(targets, data) {
  const where = targets.channels
    ? { channels: { $in: targets.channels } }
    : { currentUser: { $in: targets.userIds.map((id) => ({ __type: 'Pointer', className: '_User', objectId: id })) } };
  return record(where, data, targets);
}

// parse-server push adapter, for pushes made through its /push route (master key).
const adapter = {
  getValidPushTypes: () => ['android', 'ios'],
  async send(body, installations) {
    const where = body.where || { channels: { $in: body.channels || [] } };
    await record(where, body.data, { channels: body.channels }, installations.map((i) => i.objectId));
    return installations.map((i) => ({ transmitted: true, device: { deviceToken: i.deviceToken, deviceType: i.deviceType } }));
  },
};

module.exports = { send, adapter };
