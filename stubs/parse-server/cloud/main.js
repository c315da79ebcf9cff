// Cloud functions the Tickets app calls (helpers/Constants.java and the callers). Each needs a logged-in
// user and refuses with a Parse error when its rules are not met.
const push = require('../push');
const billing = require('../billing');

const M = { useMasterKey: true };
const E = Parse.Error;
const TEAM = 'Events Team';
const TICKET_PRICE_CENTS = 2500;

function fail(msg, code = E.SCRIPT_FAILED) { throw new E(code, msg); }

async function get(cls, id, what) {
  if (!id || typeof id !== 'string') fail(`${what} id is required`, E.INVALID_VALUE);
  return (await new Parse.Query(cls).equalTo('objectId', id).first(M)) || fail(`${what} not found`, E.OBJECT_NOT_FOUND);
}

const isMember = async (group, user) =>
  !!(await group.relation('groupMembers').query().equalTo('objectId', user.id).first(M));
const isModerator = (group, user) => group.get('groupModerator')?.id === user.id;
// Set from the relation after a join or leave, so calls in flight together leave the true count.
const countMembers = async (group) =>
  group.save({ groupMemberCount: await group.relation('groupMembers').query().count(M) }, M);

function toDate(v) {
  const d = v instanceof Date ? v : new Date(v && v.iso ? v.iso : v);
  return v && !isNaN(d) ? d : fail('A valid date is required', E.INVALID_VALUE);
}

function acl(pub, readers = [], writers = []) {
  const a = new Parse.ACL();
  a.setPublicReadAccess(pub);
  readers.forEach((u) => a.setReadAccess(u, true));
  writers.forEach((u) => { a.setReadAccess(u, true); a.setWriteAccess(u, true); });
  return a;
}

function define(name, fn, teamOnly) {
  Parse.Cloud.define(name, async ({ params, user }) => {
    if (teamOnly && !(await new Parse.Query(Parse.Role).equalTo('name', TEAM).equalTo('users', user).first(M))) {
      fail(`Only the ${TEAM} may do this`, E.OPERATION_FORBIDDEN);
    }
    return fn(params, user);
  }, { requireUser: true });
}

async function requestsByIds(requestIDs) {
  const ids = [...new Set(Array.isArray(requestIDs) ? requestIDs : [])];
  if (!ids.length) fail('requestIDs is required', E.INVALID_VALUE);
  const reqs = await new Parse.Query('EventRequest').containedIn('objectId', ids).include('requestedEvent').find(M);
  return reqs.length === ids.length ? reqs : fail('Request not found', E.OBJECT_NOT_FOUND);
}

// ---- Interest groups ----
define('joinGroup', async ({ groupID }, user) => {
  const group = await get('InterestGroup', groupID, 'Group');
  if (await isMember(group, user)) fail('You are already a member of this group');
  group.relation('groupMembers').add(user);
  await group.save(null, M);
  await countMembers(group);
  return 'joined';
});

define('leaveGroup', async ({ groupID, userID }, user) => {
  const group = await get('InterestGroup', groupID, 'Group');
  const other = userID && userID !== user.id;
  if (other && !isModerator(group, user)) fail('Only the group moderator may remove a member', E.OPERATION_FORBIDDEN);
  const who = other ? Parse.User.createWithoutData(userID) : user;
  if (!(await isMember(group, who))) fail('Not a member of this group');
  group.relation('groupMembers').remove(who);
  await group.save(null, M);
  await countMembers(group);
  return 'left';
});

define('postToGroup', async ({ groupID, postText }, user) => {
  const group = await get('InterestGroup', groupID, 'Group');
  if (!(await isMember(group, user))) fail('Only members may post to this group', E.OPERATION_FORBIDDEN);
  if (typeof postText !== 'string' || !postText.trim()) fail('postText is required', E.INVALID_VALUE);
  const post = new Parse.Object('InterestGroupPost', { postText, associatedGroup: group, postedBy: user, likedByUsers: [] });
  post.setACL(acl(true, [], [user]));
  await post.save(null, M);
  await push.send({ channels: [group.id] },
    { title: group.get('groupName'), alert: `${user.get('fullName')}: ${postText}`, groupID: group.id, postID: post.id });
  return post.id;
});

define('likePost', async ({ groupID, postID, like }, user) => {
  const post = await get('InterestGroupPost', postID, 'Post');
  if (post.get('associatedGroup')?.id !== groupID) fail('This post is not in that group', E.INVALID_VALUE);
  if (typeof like !== 'boolean') fail('like must be true or false', E.INVALID_VALUE);
  if (like) post.addUnique('likedByUsers', user); else post.remove('likedByUsers', user);
  await post.save(null, M);
  return like ? 'liked' : 'unliked';
});

define('deletePostFromGroup', async ({ postID }, user) => {
  const post = await get('InterestGroupPost', postID, 'Post');
  const group = post.get('associatedGroup') && (await post.get('associatedGroup').fetch(M));
  if (post.get('postedBy')?.id !== user.id && !(group && isModerator(group, user))) {
    fail('Only the poster or the group moderator may delete this post', E.OPERATION_FORBIDDEN);
  }
  await post.destroy(M);
  return 'deleted';
});

define('postEventToGroup', async (p, user) => {
  const group = await get('InterestGroup', p.groupID, 'Group');
  if (!isModerator(group, user)) fail('Only the group moderator may create events', E.OPERATION_FORBIDDEN);
  if (typeof p.eventName !== 'string' || !p.eventName.trim()) fail('eventName is required', E.INVALID_VALUE);
  const eventTime = toDate(p.eventTime);
  const base64 = typeof p.image64 === 'string' ? p.image64.replace(/\s/g, '') : '';
  if (!base64 || !Buffer.from(base64, 'base64').length) fail('image64 is required', E.INVALID_VALUE);
  const image = new Parse.File(base64.startsWith('iVBOR') ? 'event.png' : 'event.jpg', { base64 });
  await image.save(M);
  const event = new Parse.Object('InterestGroupEvent', {
    eventName: p.eventName, eventTime, eventDetails: p.eventDetails || '', eventLocationString: p.eventLocationString || '',
    eventHeaderImage: image, usersRSVPComing: [], associatedGroup: group,
  });
  event.setACL(acl(true, [], [user]));
  await event.save(null, M);
  group.relation('groupEvents').add(event);
  await group.save(null, M);
  await push.send({ channels: [group.id] },
    { title: group.get('groupName'), alert: `New event: ${p.eventName}`, groupID: group.id, eventID: event.id });
  return event.id;
});

define('rsvpForEvent', async ({ eventID, rsvp }, user) => {
  const event = await get('InterestGroupEvent', eventID, 'Event');
  if (typeof rsvp !== 'boolean') fail('rsvp must be true or false', E.INVALID_VALUE);
  if (rsvp) event.addUnique('usersRSVPComing', user); else event.remove('usersRSVPComing', user);
  await event.save(null, M);
  return rsvp ? 'coming' : 'not coming';
});

// ---- Ticket requests ----
define('enterRequest', async ({ eventID, numTickets }, user) => {
  const event = await get('Event', eventID, 'Event');
  if (!Number.isInteger(numTickets) || numTickets < 1) fail('numTickets must be at least 1', E.INVALID_VALUE);
  if (event.get('eventStatus') !== 1) fail('This event is not open for requests');
  const group = user.get('group');
  if (!group || !(event.get('releasedGroups') || []).some((g) => g && g.id === group.id)) {
    fail('This event is not released to your group', E.OPERATION_FORBIDDEN);
  }
  const cutoff = event.get('requestCutoffDate');
  if (cutoff && cutoff <= new Date()) fail('The request cut-off for this event has passed');
  const earlier = await new Parse.Query('EventRequest').equalTo('requestedEvent', event).equalTo('requestingUser', user).first(M);
  if (earlier) fail('You have already requested tickets for this event', E.DUPLICATE_VALUE);
  const req = new Parse.Object('EventRequest', {
    requestedEvent: event, requestingUser: user, numberOfTickets: numTickets, awarded: false, pickedUp: false, expired: false,
  });
  const a = acl(false, [user]);
  a.setRoleReadAccess(TEAM, true);
  a.setRoleWriteAccess(TEAM, true);
  req.setACL(a);
  await req.save(null, M);
  return req.id;
});

define('cancelRequest', async ({ requestID }, user) => {
  const req = await get('EventRequest', requestID, 'Request');
  if (req.get('requestingUser')?.id !== user.id) fail('This is not your request', E.OPERATION_FORBIDDEN);
  if (req.get('pickedUp')) fail('These tickets have already been picked up');
  await req.destroy(M);
  return 'cancelled';
});

define('ephemeralKeys', ({ customerID }) => billing.ephemeralKey(customerID));

// ---- Events Team only ----
define('awardRequests', async ({ requestIDs, pickupByDate }) => {
  const when = toDate(pickupByDate);
  const reqs = await requestsByIds(requestIDs);
  reqs.forEach((r) => r.set({ awarded: true, pickupByDate: when, expired: false }));
  await Parse.Object.saveAll(reqs, M);
  const byEvent = {};
  reqs.forEach((r) => {
    const e = r.get('requestedEvent');
    (byEvent[e.id] = byEvent[e.id] || { event: e, userIds: [] }).userIds.push(r.get('requestingUser').id);
  });
  for (const { event, userIds } of Object.values(byEvent)) {
    await push.send({ userIds }, {
      title: 'Tickets awarded', eventID: event.id,
      alert: `You have been awarded tickets to ${event.get('eventName')}! Pick them up by ${when.toISOString()}.`,
    });
  }
  return reqs.length;
}, true);

define('notifyWaitlist', async ({ eventID }) => {
  const event = await get('Event', eventID, 'Event');
  const reqs = await new Parse.Query('EventRequest').equalTo('requestedEvent', event).notEqualTo('awarded', true).find(M);
  const userIds = [...new Set(reqs.map((r) => r.get('requestingUser').id))];
  if (userIds.length) {
    await push.send({ userIds }, {
      title: 'Waitlist', eventID: event.id,
      alert: `All tickets to ${event.get('eventName')} have been awarded. Better luck next time!`,
    });
  }
  return userIds.length;
}, true);

define('notifyReleasedEvent', async ({ eventID }) => {
  const event = await get('Event', eventID, 'Event');
  const channels = (event.get('releasedGroups') || []).filter(Boolean).map((g) => g.id);
  if (event.get('eventStatus') !== 1 || !channels.length) fail('This event has not been released to any group');
  await push.send({ channels }, {
    title: 'Tickets released', eventID: event.id, alert: `Tickets to ${event.get('eventName')} are now open for requests!`,
  });
  return channels.length;
}, true);

define('markExpired', async ({ requestIDs }) => {
  const reqs = await requestsByIds(requestIDs);
  if (reqs.some((r) => r.get('pickedUp'))) fail('A picked-up request cannot expire');
  reqs.forEach((r) => r.set('expired', true));
  await Parse.Object.saveAll(reqs, M);
  return reqs.length;
}, true);

define('confirmPickup', async ({ requestID }) => {
  const req = await get('EventRequest', requestID, 'Request');
  if (!req.get('awarded')) fail('This request has not been awarded');
  if (req.get('pickedUp')) fail('These tickets have already been picked up');
  const requester = await req.get('requestingUser').fetch(M);
  await billing.charge(requester.get('stripeCustomerID'), req.get('numberOfTickets') * TICKET_PRICE_CENTS, req.id);
  req.set('pickedUp', true);
  await req.save(null, M);
  return 'picked up';
}, true);
