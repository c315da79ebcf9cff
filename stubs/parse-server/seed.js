// Seed data for the local Parse Server: input for tests and the start command, not a demo.
// `node seed.js` resets the database to exactly this data (app classes, _User, _Role, _Session,
// _Installation, PushRecord, BillingCustomer; uploaded files). Dates are relative to now. See README.md.
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');

const BASE = `http://127.0.0.1:${process.env.PARSE_PORT || 1337}/parse`;
const HEADERS = { 'X-Parse-Application-Id': 'YOUR_PARSE_APP_ID', 'X-Parse-Master-Key': process.env.PARSE_MASTER_KEY || 'localMasterKey' };
const PASSWORD = 'password1';
const TEAM = 'Events Team';
const MASTER_ONLY = { find: {}, count: {}, get: {}, create: {}, update: {}, delete: {}, addField: {}, protectedFields: {} };

async function api(method, p, body, type = 'application/json') {
  const res = await fetch(BASE + p, {
    method, headers: { ...HEADERS, 'Content-Type': type },
    body: body === undefined || Buffer.isBuffer(body) ? body : JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${p}: ${JSON.stringify(json)}`);
  return json;
}
const create = async (cls, body) => (await api('POST', cls === '_User' ? '/users' : cls === '_Role' ? '/roles' : `/classes/${cls}`, body)).objectId;
const ptr = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const users = (...names) => names.map((n) => ptr('_User', U[n]));
const at = (days) => ({ __type: 'Date', iso: new Date(Date.now() + days * 864e5).toISOString() });
const PUBLIC = { '*': { read: true } };
const publicWith = (uid) => ({ '*': { read: true }, [uid]: { read: true, write: true } });

// A small solid-colour PNG.
function png(w, h, rgb) {
  const chunk = (type, data) => {
    const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
    const crc = Buffer.alloc(4); crc.writeUInt32BE(zlib.crc32(Buffer.concat([Buffer.from(type), data])));
    return Buffer.concat([len, Buffer.from(type), data, crc]);
  };
  const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(w); ihdr.writeUInt32BE(h, 4); ihdr.set([8, 2, 0, 0, 0], 8);
  const row = Buffer.concat([Buffer.from([0]), Buffer.from(Array(w).fill(rgb).flat())]);
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(h).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}
const upload = async (name, rgb) => ({ __type: 'File', name: (await api('POST', `/files/${name}`, png(32, 32, rgb), 'image/png')).name });

async function reset() {
  const names = (await api('GET', '/schemas')).results.map((s) => s.className);
  for (const c of names.filter((n) => !n.startsWith('_'))) {
    await api('DELETE', `/purge/${c}`);
    await api('DELETE', `/schemas/${c}`);
  }
  if (names.includes('_Role')) {
    for (const role of (await api('GET', '/roles')).results) {
      const where = encodeURIComponent(JSON.stringify({ $relatedTo: { object: ptr('_Role', role.objectId), key: 'users' } }));
      const members = (await api('GET', `/users?where=${where}`)).results;
      if (members.length) {
        await api('PUT', `/roles/${role.objectId}`, { users: { __op: 'RemoveRelation', objects: members.map((u) => ptr('_User', u.objectId)) } });
      }
    }
  }
  for (const c of ['_Session', '_Installation', '_User', '_Role', '_PushStatus']) if (names.includes(c)) await api('DELETE', `/purge/${c}`);
  const dir = path.join(__dirname, 'files', process.env.PARSE_DB || 'tickets');
  if (fs.existsSync(dir)) fs.readdirSync(dir).forEach((f) => fs.rmSync(path.join(dir, f), { recursive: true, force: true }));
  for (const c of ['PushRecord', 'BillingCustomer']) await api('POST', `/schemas/${c}`, { className: c, classLevelPermissions: MASTER_ONLY });
}

const U = {};
async function seed() {
  const [avatar, hero, eventImage] = [
    await upload('avatar.png', [70, 130, 180]), await upload('group_hero.png', [46, 139, 87]), await upload('group_event.png', [218, 165, 32]),
  ];

  const G = {};
  for (const name of ['Engineering', 'Sales']) G[name] = await create('EndUserGroup', { groupName: name, ACL: PUBLIC });

  const people = [
    ['admin', 'Avery Admin', 'Engineering', avatar],
    ['alice', 'Alice Anderson', 'Engineering', avatar],
    ['bob', 'Bob Brown', 'Engineering', avatar],
    ['carol', 'Carol Chen', 'Sales', avatar],
    ['dave', 'Dave Diaz', 'Sales', avatar],
    ['erin', 'Erin Evans', 'Sales', undefined],
  ];
  for (const [i, [username, fullName, group, avatarFile]] of people.entries()) {
    U[username] = await create('_User', {
      username, password: PASSWORD, email: `${username}@example.com`, phone: `+1214555010${i}`, fullName,
      stripeCustomerID: `cus_${username}`, group: ptr('EndUserGroup', G[group]), avatarFile,
    });
    await create('BillingCustomer', { customerId: `cus_${username}`, cards: [], charges: [] });
  }
  await create('_Role', { name: TEAM, ACL: PUBLIC, users: { __op: 'AddRelation', objects: users('admin') } });

  const eventACL = { '*': { read: true }, [`role:${TEAM}`]: { read: true, write: true } };
  const E = {};
  for (const [name, type, status, groups, total, days, cutoff] of [
    ['Mavericks vs Spurs', 0, 1, ['Engineering'], 10, 10, 5],
    ['Stars vs Blues', 1, 1, ['Engineering', 'Sales'], 4, 14, 7],
    ['Mavericks vs Rockets', 0, 1, ['Sales'], 6, 3, -1],
    ['Symphony Night', 2, 0, [], undefined, 20, undefined],
    ['Stars vs Kings', 1, 2, [], undefined, 30, undefined],
    ['Holiday Concert', 2, 1, ['Engineering'], 8, -5, -8],
  ]) {
    E[name] = await create('Event', {
      eventName: name, eventType: type, eventStatus: status, eventDate: at(days), totalTickets: total,
      releasedGroups: groups.map((g) => ptr('EndUserGroup', G[g])), requestCutoffDate: cutoff === undefined ? undefined : at(cutoff), ACL: eventACL,
    });
  }

  for (const [user, event, numberOfTickets, awarded, pickedUp, pickup] of [
    ['alice', 'Mavericks vs Spurs', 1, true, false, 2],
    ['bob', 'Mavericks vs Spurs', 2, false, false],
    ['carol', 'Stars vs Blues', 2, true, false, -1],
    ['erin', 'Stars vs Blues', 1, true, true, 1],
    ['dave', 'Stars vs Blues', 1, false, false],
    ['alice', 'Holiday Concert', 2, true, true, -6],
  ]) {
    await create('EventRequest', {
      requestedEvent: ptr('Event', E[event]), requestingUser: ptr('_User', U[user]), numberOfTickets, awarded, pickedUp, expired: false,
      pickupByDate: pickup === undefined ? undefined : at(pickup),
      ACL: { [U[user]]: { read: true }, [`role:${TEAM}`]: { read: true, write: true } },
    });
  }

  const groups = [
    ['Running Club', 'Weekly runs around White Rock Lake and a 5K every season.', 'alice', ['alice', 'bob'],
      [['Trinity Trail 5K', 7, 'Trinity Trail, Fort Worth', ['bob']], ['Spring Fun Run', -20, 'White Rock Lake', ['alice', 'bob']]],
      [['alice', 'Welcome to the Running Club! Saturday runs start at 8 AM.', ['bob']], ['bob', 'Who is in for the Trinity Trail 5K?', []]]],
    ['Board Games', 'Strategy and party games every other Thursday.', 'carol', ['carol', 'bob', 'erin'],
      [['Catan Night', 3, 'Break room 3', ['carol']], ['Chess Tournament', -10, 'Cafeteria', ['bob', 'erin']]],
      [['carol', 'Bring your favourite game to Catan Night!', ['erin', 'bob']], ['erin', 'Chess rematch anyone?', []]]],
  ];
  for (const [groupName, groupDescription, moderator, members, events, posts] of groups) {
    const id = await create('InterestGroup', {
      groupName, groupDescription, groupModerator: ptr('_User', U[moderator]), groupMemberCount: members.length, groupHero: hero,
      groupMembers: { __op: 'AddRelation', objects: users(...members) }, ACL: PUBLIC,
    });
    const eventIds = [];
    for (const [eventName, days, eventLocationString, rsvps] of events) {
      eventIds.push(await create('InterestGroupEvent', {
        eventName, eventTime: at(days), eventDetails: `${eventName} with the ${groupName}.`, eventLocationString,
        eventHeaderImage: eventImage, usersRSVPComing: users(...rsvps), associatedGroup: ptr('InterestGroup', id), ACL: publicWith(U[moderator]),
      }));
    }
    await api('PUT', `/classes/InterestGroup/${id}`, { groupEvents: { __op: 'AddRelation', objects: eventIds.map((e) => ptr('InterestGroupEvent', e)) } });
    for (const [by, postText, likes] of posts) {
      await create('InterestGroupPost', {
        postText, associatedGroup: ptr('InterestGroup', id), postedBy: ptr('_User', U[by]), likedByUsers: users(...likes), ACL: publicWith(U[by]),
      });
    }
  }
}

const t0 = Date.now();
reset().then(seed).then(
  () => console.log(`seeded ${BASE} in ${Date.now() - t0} ms`),
  (e) => { console.error(`seed failed: ${e.message}`); process.exit(1); },
);
