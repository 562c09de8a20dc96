// Plain stand-in for the game server (tests and local runs only).
//
// Speaks the wire contract the Android client expects (encrypted /config, socket.io 2.x events,
// picture upload), keeping everything in memory for the life of the process. No real game logic:
// a table only deals cards and passes the turn around on a timer.
//
// Settings (environment variable, default):
//   PORT           3300        port to listen on (all interfaces); also put in the config
//   HOST           localhost   host put in the config (and in Facebook users' picture URL)
//   IMN            false       "true" turns maintenance on
//   MM_IN_TIME     -1          mm.inTime in the config (ms)
//   MM_OFF_TIME    3000        mm.offTime: ms left until maintenance is over (met = now + this)
//   MM_MSG         Server maintenance   mm.msg
//   VC             1           ver.vc (int)
//   FFD            false       ver.ffd ("true" forces the update)
//   UTT            15000       user turn time in ms (timers.utt, and the table's turn timer)
//   TABLE_PLAYERS  4           players at a new table: 2, 3 or 4
//   GAME_TYPE      PERSIAN     PERSIAN or DEALERS_GAMEBIT
//   JOKER_TYPE     DOUBLE      DOUBLE, SPLIT or WILD
//
// Prints "stub server listening on PORT" once listening. SIGTERM / SIGINT close it and exit.
'use strict';

const http = require('http');
const crypto = require('crypto');
const zlib = require('zlib');

const env = process.env;
const PORT = parseInt(env.PORT || '3300', 10);
const HOST = env.HOST || 'localhost';
const IMN = env.IMN === 'true';
const MM_IN_TIME = parseInt(env.MM_IN_TIME || '-1', 10);
const MM_OFF_TIME = parseInt(env.MM_OFF_TIME || '3000', 10);
const MM_MSG = env.MM_MSG || 'Server maintenance';
const VC = parseInt(env.VC || '1', 10);
const FFD = env.FFD === 'true';
const UTT = parseInt(env.UTT || '15000', 10);
const TABLE_PLAYERS = parseInt(env.TABLE_PLAYERS || '4', 10);
const GAME_TYPE = env.GAME_TYPE || 'PERSIAN';
const JOKER_TYPE = env.JOKER_TYPE || 'DOUBLE';

// Config encryption, as the app decrypts it: AES/CBC/PKCS5Padding, base64 text.
const CONFIG_KEY = Buffer.from('bangbangConfigK1');
const CONFIG_IV = Buffer.from('bangbangConfigIV');

// ---------------------------------------------------------------------------------------------
// In-memory state
// ---------------------------------------------------------------------------------------------
const users = new Map();       // _id -> user record
const uploads = new Map();     // file name -> Buffer
const tables = new Map();      // user _id -> table
const userSockets = new Map(); // user _id -> Set of connected sockets logged in as that user
let nextUid = 100001;

function newStats() {
  // Fixed starting stats, different per tab so the profile tabs can be told apart.
  return {
    NP: { lfg: [true, false, true], gp: 3, gw: 2 },
    TP: { lfg: [false], gp: 1, gw: 0 },
    GP: { lfg: [], gp: 0, gw: 0 },
    PP: { lfg: [], gp: 0, gw: 0 },
    DG: { lfg: [], gp: 0, gw: 0 },
  };
}

function createUser(fields) {
  const uId = String(nextUid++);
  const user = Object.assign({
    _id: crypto.randomBytes(12).toString('hex'),
    u_id: uId,
    un: 'Guest' + uId,
    fid: '',
    gid: '',
    email: '',
    did: '',
    dt: '',
    ln: 'en',
    jd: new Date().toISOString(),
    pp: '/pp/default.png',
    coins: 5000,
    diamonds: 50,
    js: 0,
    cl: 1,
    friends: [],
    blocks: [],
    flags: { canChallenge: true, canFriendRequest: true, canNotify: true },
    feedback: [],
    stats: newStats(),
    lastLogin: 0,
  }, fields);
  users.set(user._id, user);
  return user;
}

function findUser(pred) {
  for (const u of users.values()) if (pred(u)) return u;
  return null;
}

// ---------------------------------------------------------------------------------------------
// HTTP
// ---------------------------------------------------------------------------------------------
function configJson() {
  const now = Date.now();
  return {
    proto: 'http',
    host: HOST,
    port: String(PORT),
    imn: IMN,
    mm: { inTime: MM_IN_TIME, offTime: MM_OFF_TIME, mst: now, met: now + MM_OFF_TIME, msg: MM_MSG },
    gc: ['gifts', 'flowers'],
    mc: ['hello', 'thanks'],
    timers: { utt: UTT },
    ver: { vc: VC, ffd: FFD },
    systemImg: '/pp/system.png',
  };
}

function encryptConfig(obj) {
  const cipher = crypto.createCipheriv('aes-128-cbc', CONFIG_KEY, CONFIG_IV); // PKCS7 by default
  return Buffer.concat([cipher.update(JSON.stringify(obj), 'utf8'), cipher.final()]).toString('base64');
}

// A tiny solid-colour 8x8 RGB PNG, built in code.
function makePng(r, g, b) {
  const crc32 = (buf) => {
    let c = ~0;
    for (const byte of buf) {
      c ^= byte;
      for (let k = 0; k < 8; k++) c = (c >>> 1) ^ (0xedb88320 & -(c & 1));
    }
    return ~c >>> 0;
  };
  const chunk = (type, data) => {
    const len = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    const td = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(crc32(td));
    return Buffer.concat([len, td, crc]);
  };
  const size = 8;
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0);
  ihdr.writeUInt32BE(size, 4);
  ihdr[8] = 8;  // bit depth
  ihdr[9] = 2;  // colour type RGB (bytes 10..12: compression, filter, interlace = 0)
  const row = Buffer.alloc(1 + size * 3); // filter byte 0, then pixels
  for (let x = 0; x < size; x++) row.set([r, g, b], 1 + x * 3);
  const raw = Buffer.concat(Array(size).fill(row));
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}
const PICTURES = { '/pp/default.png': makePng(0x3a, 0x7b, 0xd5), '/pp/system.png': makePng(0xe0, 0x8a, 0x1e) };

function send(res, status, type, body) {
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}
const notFound = (res) => send(res, 404, 'text/plain', 'not found');

function handleHttp(req, res) {
  // socket.io handles its own path; everything else comes here.
  const url = new URL(req.url, 'http://stub');
  const path = url.pathname;

  if (req.method === 'GET' && path === '/config') {
    return send(res, 200, 'text/plain', encryptConfig(configJson()));
  }
  if (req.method === 'GET' && PICTURES[path]) {
    return send(res, 200, 'image/png', PICTURES[path]);
  }
  if (req.method === 'GET' && path === '/users') {
    return send(res, 200, 'application/json', JSON.stringify([...users.values()]));
  }
  if (req.method === 'GET' && path.startsWith('/uploads/')) {
    const pic = uploads.get(path.slice('/uploads/'.length));
    return pic ? send(res, 200, 'image/jpeg', pic) : notFound(res);
  }
  if (req.method === 'POST' && path === '/upload') {
    const user = users.get(url.searchParams.get('_id') || '');
    if (!user) {
      req.resume();
      return notFound(res);
    }
    const parts = [];
    req.on('data', (d) => parts.push(d));
    req.on('end', () => {
      const name = crypto.randomBytes(8).toString('hex') + '.jpg';
      uploads.set(name, Buffer.concat(parts));
      user.pp = '/uploads/' + name;
      send(res, 200, 'application/json', JSON.stringify({ data: { pp: user.pp } }));
    });
    return undefined;
  }
  return notFound(res);
}

// ---------------------------------------------------------------------------------------------
// Tables: deal on creation, then pass the turn to the next seat every UTT ms.
// ---------------------------------------------------------------------------------------------
function newDeck() {
  const deck = [];
  for (const s of ['S', 'H', 'D', 'C']) for (let r = 2; r <= 14; r++) deck.push(s + r);
  deck.push('X15', 'X15');
  for (let i = deck.length - 1; i > 0; i--) { // Fisher-Yates
    const j = Math.floor(Math.random() * (i + 1));
    [deck[i], deck[j]] = [deck[j], deck[i]];
  }
  return deck;
}

function createTable(userId) {
  const deck = newDeck();
  const cards = deck.splice(0, 13);
  const dc = [deck.shift()];
  const jc = GAME_TYPE === 'DEALERS_GAMEBIT' && JOKER_TYPE !== 'SPLIT' ? deck.shift() : '';
  const table = {
    userId, tp: TABLE_PLAYERS, gt: GAME_TYPE, jt: JOKER_TYPE, cards, dc, jc, deck,
    seat: 0,
    turnStart: Date.now(), // when the current turn began (shifted on restart to keep time left)
    paused: null,          // ms left in the turn while the timer is stopped, else null
    timer: null,
  };
  tables.set(userId, table);
  return table;
}

function timeLeft(t) {
  if (t.paused !== null) return t.paused;
  return Math.max(0, UTT - (Date.now() - t.turnStart));
}

// Schedules the end of the current turn; at its end the next seat gets the turn.
function scheduleTurn(t) {
  clearTimeout(t.timer);
  t.timer = setTimeout(() => {
    t.seat = (t.seat + 1) % t.tp;
    t.turnStart = Date.now();
    const sock = currentSocket(t.userId);
    if (sock) answer(sock, 'USER_TURN', { seat: t.seat });
    scheduleTurn(t);
  }, timeLeft(t));
}

function stopTable(t) {
  if (t.paused !== null) return;
  t.paused = timeLeft(t);
  clearTimeout(t.timer);
  t.timer = null;
}

function startTable(t) {
  if (t.paused !== null) {
    t.turnStart = Date.now() - (UTT - t.paused);
    t.paused = null;
  }
  if (!t.timer) scheduleTurn(t);
}

// ---------------------------------------------------------------------------------------------
// Sockets
// ---------------------------------------------------------------------------------------------
function answer(socket, en, data) {
  socket.emit('res', { en, data });
}

// The socket most recently logged in as that user and still connected.
function currentSocket(userId) {
  const set = userSockets.get(userId);
  if (!set || set.size === 0) return null;
  return [...set].pop();
}

function bindSocket(socket, user) {
  if (socket.userId && socket.userId !== user._id) unbindSocket(socket);
  socket.userId = user._id;
  const set = userSockets.get(user._id) || new Set();
  set.delete(socket); // re-adding moves it to the end (most recent)
  set.add(socket);
  userSockets.set(user._id, set);
}

function unbindSocket(socket) {
  const set = userSockets.get(socket.userId);
  if (!set) return;
  set.delete(socket);
  if (set.size === 0) {
    const t = tables.get(socket.userId);
    if (t) stopTable(t);
  }
}

function loginData(user) {
  const lo = String(user.lastLogin || Date.now());
  user.lastLogin = Date.now();
  return {
    _id: user._id, un: user.un, u_id: user.u_id, fid: user.fid, gid: user.gid, ln: user.ln,
    dt: user.dt, did: user.did, jd: user.jd, pp: user.pp,
    ud: {
      coins: user.coins, diamonds: user.diamonds, js: user.js, cl: user.cl,
      friends: user.friends, blocks: user.blocks,
    },
    fl: { _ir: false, _io: true, _ip: true },
    le: { lo, ldt: String(user.dt), ldi: '', lfp: '0', lspt: '0', ldbct: '0' },
    mc: { crt: 90, mi: 0 },
    tb: { id: '', bv: 0 },
  };
}

const handlers = {
  LOGIN(socket, d) {
    let user = null;
    if (d._id) {
      user = users.get(String(d._id));
      if (!user) return answer(socket, 'LOGIN_ERROR', { msg: 'user not found' });
    } else if (d.lt === 'guest') {
      const did = String(d.did || '');
      user = findUser((u) => u.fid === '' && u.gid === did) ||
        createUser({ gid: did, did, dt: String(d.dt || '') });
    } else if (d.lt === 'fb') {
      const fid = String(d.fid || '');
      user = (fid && findUser((u) => u.fid === fid)) || createUser(Object.assign({
        fid,
        email: String(d.ue || ''),
        did: String(d.did || ''),
        dt: String(d.dt || ''),
        // A Facebook picture path is used unchanged by the app, so make it absolute.
        pp: 'http://' + HOST + ':' + PORT + '/pp/default.png',
      }, d.un ? { un: String(d.un) } : {}));
    } else {
      return undefined; // no _id and no login type: the login screen waits for the user's choice
    }
    bindSocket(socket, user);
    return answer(socket, 'LOGIN', loginData(user));
  },

  unt() {},
  hb() {},

  GET_PROFILE(socket, d) {
    const user = users.get(String(d._id || ''));
    if (!user) return;
    const asker = users.get(socket.userId);
    answer(socket, 'GET_PROFILE', {
      un: user.un, _id: user._id, u_id: user.u_id, pp: user.pp,
      csfr: user.flags.canFriendRequest,
      op: !!asker && asker._id === user._id,
      if: !!asker && asker.friends.includes(user._id),
      ib: !!asker && asker.blocks.includes(user._id),
      ud: { coins: user.coins, diamonds: user.diamonds, cl: user.cl, sc: user.stats },
    });
  },

  CHANGE_USERNAME(socket, d, user) {
    user.un = String(d.un || user.un);
    answer(socket, 'CHANGE_USERNAME', { un: user.un });
  },

  UPDATE_FLAG_CAN_CHALLENGE: flagHandler('UPDATE_FLAG_CAN_CHALLENGE', 'canChallenge'),
  UPDATE_FLAG_CAN_FRIEND_REQUEST: flagHandler('UPDATE_FLAG_CAN_FRIEND_REQUEST', 'canFriendRequest'),
  UPDATE_FLAG_CAN_NOTIFY: flagHandler('UPDATE_FLAG_CAN_NOTIFY', 'canNotify'),

  FEEDBACK(socket, d, user) {
    user.feedback.push(String(d.msg || ''));
    answer(socket, 'FEEDBACK', { ok: true });
  },

  JOIN_TABLE(socket, d, user) {
    const t = tables.get(user._id) || createTable(user._id);
    startTable(t);
    answer(socket, 'JOIN_TABLE', {
      tp: t.tp, gt: t.gt, jt: t.jt, cards: t.cards, dc: t.dc, jc: t.jc, seat: t.seat, tl: timeLeft(t),
    });
  },
};

// Events other than LOGIN / GET_PROFILE / unt / hb need a logged-in user; otherwise no answer.
const NEEDS_USER = new Set(['CHANGE_USERNAME', 'UPDATE_FLAG_CAN_CHALLENGE', 'UPDATE_FLAG_CAN_FRIEND_REQUEST',
  'UPDATE_FLAG_CAN_NOTIFY', 'FEEDBACK', 'JOIN_TABLE']);

function flagHandler(en, key) {
  return (socket, d, user) => {
    user.flags[key] = d.flag === true || d.flag === 'true';
    answer(socket, en, { flag: user.flags[key] });
  };
}

// ---------------------------------------------------------------------------------------------
// Start
// ---------------------------------------------------------------------------------------------
const server = http.createServer(handleHttp);
const io = require('socket.io')(server, { pingInterval: 10000, pingTimeout: 5000 });

io.on('connection', (socket) => {
  for (const en of Object.keys(handlers)) {
    socket.on(en, (data) => {
      const user = users.get(socket.userId);
      if (NEEDS_USER.has(en) && !user) return;
      try {
        handlers[en](socket, data || {}, user);
      } catch (e) {
        console.error('error in ' + en + ':', e);
      }
    });
  }
  socket.on('disconnect', () => unbindSocket(socket));
});

// No host given: all interfaces, IPv4 and IPv6 (so "localhost" works whichever it resolves to).
server.listen(PORT, () => console.log('stub server listening on ' + PORT));

function shutdown() {
  for (const t of tables.values()) clearTimeout(t.timer);
  io.close();
  server.close(() => process.exit(0));
  setTimeout(() => process.exit(0), 1000).unref();
}
process.on('SIGTERM', shutdown);
process.on('SIGINT', shutdown);
