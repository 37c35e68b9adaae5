// Stand-in for the app's backend (which can't be had here): REST under /api, Socket.IO at
// /socket.io and files under /files, all at one origin, for runs and tests of the app.
// Start: node stubs/server/server.js [port]   (or PORT=...; default 3000), on 127.0.0.1
'use strict';
const fs = require('fs');
const http = require('http');
const os = require('os');
const path = require('path');
const express = require('express');
const multer = require('multer');
const store = require('./store');
const attachRealtime = require('./realtime');

const PORT = Number(process.argv[2] || process.env.PORT || 3000);
const HOST = '127.0.0.1';
const DATA_DIR = path.join(os.tmpdir(), `renvano-stub-${PORT}`);
const MAX_CHAT_FILE = 25 * 1024 * 1024;
const MAX_STICKER_FILE = 2 * 1024 * 1024;
const FANFICS_PER_PAGE = 2;
const STATUS_TEXT = { finished: 'Завершён', in_progress: 'В процессе', frozen: 'Заморожен' };

const apk = store.init(DATA_DIR);
const app = express();
const server = http.createServer(app);
const realtime = attachRealtime(server);

const abs = (req, p) => (p ? `${req.protocol}://${req.get('host')}${p}` : '');
const low = (v) => String(v || '').trim().toLowerCase();
const stripHtml = (html) => String(html || '').replace(/<\/?(p|br|div|li|h\d)\b[^>]*>/gi, ' ').replace(/<[^>]*>/g, '').replace(/\s+/g, ' ').trim();
const countWords = (html) => stripHtml(html).split(' ').filter(Boolean).length;

function uploader(dir, limits) {
  const storage = multer.diskStorage({
    destination: path.join(DATA_DIR, dir),
    filename: (req, file, cb) => cb(null, store.randomHex(12) + path.extname(file.originalname).toLowerCase().replace(/[^.a-z0-9]/g, '')),
  });
  return multer({ storage, limits, defParamCharset: 'utf8' });
}
const chatUpload = uploader('uploads', { fileSize: MAX_CHAT_FILE, files: 10 })
  .fields([{ name: 'files', maxCount: 10 }, { name: 'file', maxCount: 1 }]);
const stickerUpload = uploader('stickers', { fileSize: MAX_STICKER_FILE, files: 1 }).single('file');
const uploadError = (err) => (err.code === 'LIMIT_FILE_SIZE' ? 'file_too_large' : err.code === 'LIMIT_FILE_COUNT' ? 'too_many_attachments' : 'upload_failed');
const kindOf = (mime) => (/^image\//.test(mime) ? 'image' : /^audio\//.test(mime) ? 'audio' : null);

app.use('/files', express.static(DATA_DIR));
app.use('/api', express.json(), express.urlencoded({ extended: false }));

// Session by cookie; every request without a known one gets a new session. Unsafe methods need the
// session's CSRF token in the CSRF-Token header (the app's CsrfInterceptor sends it).
app.use('/api', (req, res, next) => {
  let session = store.sessionFromCookie(req.headers.cookie);
  if (!session) {
    session = store.newSession();
    res.cookie(store.SESSION_COOKIE, session.id, { path: '/', httpOnly: true, sameSite: 'lax', maxAge: 30 * 86400e3 });
  }
  req.session = session;
  req.body = req.body || {};
  req.user = session.userId ? store.userById(session.userId) : null;
  if (!['GET', 'HEAD', 'OPTIONS'].includes(req.method) && req.get('CSRF-Token') !== session.csrf) {
    return res.status(403).json({ ok: false, error: 'csrf_invalid', message: 'Сессия устарела, обновите страницу', csrfToken: session.csrf });
  }
  next();
});

const requireUser = (req, res, next) => (req.user ? next() : res.status(401).json({ ok: false, error: 'unauthorized' }));

// ---- auth ----

function meResponse(req, res) {
  res.json({ ok: true, authenticated: !!req.user, user: req.user ? store.publicUser(req.user) : null, csrfToken: req.session.csrf });
}
app.get('/api/auth/csrf', meResponse);
app.get('/api/auth/me', meResponse);

function signIn(session, user) {
  session.userId = user.id;
  session.pending = null;
  return { ok: true, authenticated: true, user: store.publicUser(user), csrfToken: session.csrf };
}

const maskEmail = (email) => (email ? email.replace(/^(.)[^@]*(@.*)$/, '$1***$2') : '');
const verifyFields = (p) => ({ email_hint: maskEmail(p.email), email_missing: !p.email, code_sent: p.codeSent });

function sendEmailCode(p) {
  p.codeSent = true;
  console.log(`[stub] e-mail code for ${store.userById(p.userId).username} to ${p.email}: ${store.userById(p.userId).email_code}`);
}

app.post('/api/auth/login', (req, res) => {
  const s = req.session;
  const user = store.users.find((u) => u.username === String(req.body.username || '').trim());
  if (!user || user.password !== req.body.password) {
    return res.status(401).json({ ok: false, error: 'invalid_credentials', message: 'Неверный логин или пароль', csrfToken: s.csrf });
  }
  s.userId = null;
  if (user.twofa_code) {
    s.pending = { kind: '2fa', userId: user.id };
    return res.json({ ok: true, authenticated: false, twofa_required: true, csrfToken: s.csrf });
  }
  if (user.verify_required) {
    s.pending = { kind: 'verify', userId: user.id, email: user.email || null, codeSent: false };
    if (user.email) sendEmailCode(s.pending);
    return res.json({ ok: true, authenticated: false, verify_required: true, can_change_email: true, ...verifyFields(s.pending), csrfToken: s.csrf });
  }
  res.json(signIn(s, user));
});

function pending(kind) {
  return (req, res, next) => {
    const p = req.session.pending;
    if (p && p.kind === kind) return next();
    res.status(400).json({ ok: false, error: 'no_pending_login', message: 'Сначала войдите по логину и паролю' });
  };
}

app.post('/api/auth/login/2fa', pending('2fa'), (req, res) => {
  const user = store.userById(req.session.pending.userId);
  if (String(req.body.code || '').trim() !== user.twofa_code) {
    return res.status(401).json({ ok: false, error: 'invalid_code', message: 'Неверный код' });
  }
  res.json(signIn(req.session, user));
});

app.post('/api/auth/login/email/code', pending('verify'), (req, res) => {
  const p = req.session.pending;
  const email = String(req.body.email || '').trim();
  if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) {
    return res.status(400).json({ ok: false, error: 'invalid_email', message: 'Некорректный e-mail', ...verifyFields(p) });
  }
  p.email = email;
  sendEmailCode(p);
  res.json({ ok: true, verify_required: true, ...verifyFields(p), csrfToken: req.session.csrf });
});

app.post('/api/auth/login/email/verify', pending('verify'), (req, res) => {
  const p = req.session.pending;
  if (!p.codeSent) return res.status(400).json({ ok: false, error: 'code_not_sent', message: 'Сначала запросите код' });
  const user = store.userById(p.userId);
  if (String(req.body.code || '').trim() !== user.email_code) {
    return res.status(401).json({ ok: false, error: 'invalid_code', message: 'Неверный код' });
  }
  user.email = p.email;
  user.verify_required = false;
  res.json(signIn(req.session, user));
});

app.post('/api/auth/logout', (req, res) => {
  store.sessions.delete(req.session.id);
  realtime.dropSession(req.session.id);
  res.clearCookie(store.SESSION_COOKIE, { path: '/' });
  res.json({ ok: true });
});

// ---- chats ----

function memberChat(req, res) {
  const chat = store.chatById(Number(req.params.id));
  if (store.isMember(chat, req.user.id)) return chat;
  res.status(404).json({ ok: false, error: 'not_found' });
  return null;
}

app.get('/api/chats', requireUser, (req, res) => {
  const chats = store.chats.filter((c) => store.isMember(c, req.user.id)).map((c) => store.chatDto(c, req.user.id));
  chats.sort((a, b) => (b.last_at || b.created_at).localeCompare(a.last_at || a.created_at));
  res.json({ ok: true, chats });
});

// Newest page by default; `before` (a created_at from next_before) pages back; `afterId` pages forward.
app.get('/api/chats/:id/messages', requireUser, (req, res) => {
  const chat = memberChat(req, res);
  if (!chat) return;
  const limit = Math.min(100, Math.max(1, parseInt(req.query.limit, 10) || 50));
  const all = store.chatMessages(chat);
  let direction = 'latest', items, hasMore;
  if (req.query.afterId != null) {
    direction = 'after';
    const newer = all.filter((m) => m.id > Number(req.query.afterId));
    items = newer.slice(0, limit);
    hasMore = newer.length > limit;
  } else {
    let older = all;
    if (req.query.before) {
      const before = Date.parse(req.query.before);
      if (Number.isNaN(before)) return res.status(400).json({ ok: false, error: 'bad_before' });
      direction = 'before';
      older = all.filter((m) => Date.parse(m.created_at) < before);
    }
    items = older.slice(-limit);
    hasMore = older.length > limit;
  }
  const last = items[items.length - 1];
  res.json({
    ok: true,
    items: items.map((m) => store.messageDto(m, req.user.id)),
    has_more: hasMore,
    next_before: direction !== 'after' && hasMore ? items[0].created_at : null,
    next_after_id: last ? last.id : direction === 'after' ? Number(req.query.afterId) : null,
    direction,
  });
});

app.post('/api/chats/:id/read', requireUser, (req, res) => {
  const chat = memberChat(req, res);
  if (!chat) return;
  const newest = store.chatMessages(chat).pop();
  const upTo = Math.min(Number((req.body || {}).messageId) || Infinity, newest ? newest.id : 0);
  chat.read[req.user.id] = Math.max(chat.read[req.user.id] || 0, upTo);
  realtime.pushChatLast(chat, [req.user.id]);
  res.json({ ok: true, chat_id: chat.id, last_read_message_id: chat.read[req.user.id], unread_count: store.unreadCount(chat, req.user.id) });
});

// One upload_token per file; refusals come back in the body (the app reads `error` there).
app.post('/api/chats/:id/upload', requireUser, (req, res) => {
  const chat = memberChat(req, res);
  if (!chat) return;
  chatUpload(req, res, (err) => {
    if (err) return res.json({ ok: false, error: uploadError(err) });
    const files = [...((req.files || {}).files || []), ...((req.files || {}).file || [])];
    if (!files.length) return res.json({ ok: false, error: 'upload_failed' });
    const items = files.map((f) => {
      const kind = kindOf(f.mimetype);
      if (!kind) {
        fs.unlinkSync(f.path);
        return { error: 'bad_mime', mime: f.mimetype, original_name: f.originalname };
      }
      const item = {
        upload_token: store.randomHex(16), path: `/files/uploads/${f.filename}`, kind, mime: f.mimetype,
        size: f.size, original_name: f.originalname, expires_at: Date.now() + 3600e3,
      };
      store.uploads.set(item.upload_token, { ...item, userId: req.user.id, chatId: chat.id });
      return item;
    });
    const failed = items.find((i) => i.error);
    res.json({ ok: !failed, count: items.length, items, error: failed ? failed.error : null });
  });
});

app.delete('/api/chats/:id/messages/:messageId', requireUser, (req, res) => {
  if (!memberChat(req, res)) return;
  const result = realtime.deleteMessage(req.user, req.params.messageId);
  res.status(result.ok ? 200 : result.error === 'forbidden' ? 403 : 404).json(result);
});

// ---- stickers (patrons only) ----

app.get('/api/stickers/my', requireUser, (req, res) => {
  if (!req.user.is_patron) return res.json({ ok: true, locked: true, packs: [] });
  const packs = store.packs.filter((p) => p.owner_user_id == null || p.owner_user_id === req.user.id);
  res.json({ ok: true, locked: false, packs });
});

app.post('/api/stickers/packs', requireUser, (req, res) => {
  if (!req.user.is_patron) return res.json({ ok: false, error: 'not_patron' });
  const title = String(req.body.title || '').trim();
  if (!title || title.length > 64) return res.json({ ok: false, error: 'bad_title' });
  const pack = { id: store.nextId('pack'), title, owner_user_id: req.user.id, items: [] };
  store.packs.push(pack);
  res.json({ ok: true, pack });
});

app.post('/api/stickers/packs/:packId/items', requireUser, (req, res) => {
  if (!req.user.is_patron) return res.json({ ok: false, error: 'not_patron' });
  const pack = store.packs.find((p) => p.id === Number(req.params.packId) && p.owner_user_id === req.user.id);
  if (!pack) return res.json({ ok: false, error: 'sticker_forbidden' });
  stickerUpload(req, res, (err) => {
    if (err) return res.json({ ok: false, error: uploadError(err) });
    if (!req.file) return res.json({ ok: false, error: 'upload_failed' });
    if (!/^image\//.test(req.file.mimetype)) {
      fs.unlinkSync(req.file.path);
      return res.json({ ok: false, error: 'bad_mime' });
    }
    const item = {
      id: store.nextId('sticker'), pack_id: pack.id, file_url: `/files/stickers/${req.file.filename}`,
      emoji_hint: null, width: null, height: null, mime: req.file.mimetype, bytes: req.file.size,
    };
    pack.items.push(item);
    res.json({ ok: true, item });
  });
});

// ---- fanfics ----

const fanficById = (id) => store.fanfics.find((f) => f.id === Number(id)) || null;
const authorOf = (f) => store.userById(f.author_id);

function fanficSize(f) {
  const words = f.chapters.reduce((n, c) => n + countWords(c.content), 0);
  return { total_chapters: f.chapters.length, total_words: words, total_pages: Math.max(1, Math.ceil(words / 250)) };
}

function card(f, req) {
  const size = fanficSize(f);
  const n = size.total_chapters;
  return {
    id: f.id, title: f.title, author_id: f.author_id, author_name: authorOf(f).username, rating: f.rating,
    category: f.category, cover_image: f.cover_image, cover_url: abs(req, f.cover_image),
    description_preview: stripHtml(f.description).slice(0, 160), fandom_name: f.fandom_name, tags: f.tags,
    status_value: f.status_value, status_text: STATUS_TEXT[f.status_value] || f.status_value, likes_count: f.likes_count,
    size_chapters: n, size_pages: size.total_pages, size_words: size.total_words,
    size_line: `${n} гл., ${size.total_pages} стр., ${size.total_words} сл.`,
    is_ai: f.is_ai, ai_mode: f.ai_mode,
  };
}

// `ai`: human | ai | generated | edited; the /ai path lists AI works only.
function listFanfics(req, res, aiOnly) {
  const q = req.query;
  const ai = low(q.ai);
  const list = (v) => low(v).split(',').map((x) => x.trim()).filter(Boolean);
  const sort = q.sort === 'updated' ? 'updated' : 'published';
  const items = store.fanfics.filter((f) => {
    if ((aiOnly || ['ai', 'generated', 'edited'].includes(ai)) && !f.is_ai) return false;
    if (ai === 'human' && f.is_ai) return false;
    if ((ai === 'generated' || ai === 'edited') && f.ai_mode !== ai) return false;
    if (q.q && !low(f.title).includes(low(q.q)) && !low(stripHtml(f.description)).includes(low(q.q))) return false;
    if (q.fandom && !low(f.fandom_name).includes(low(q.fandom))) return false;
    if (q.author && !low(authorOf(f).username).includes(low(q.author))) return false;
    if (q.rating && low(f.rating) !== low(q.rating) && low(f.age_rating) !== low(q.rating)) return false;
    if (q.category && low(f.category) !== low(q.category)) return false;
    if (list(q.tags).some((t) => !f.tags.some((x) => low(x) === t))) return false;
    return !list(q.characters).some((c) => !low(f.characters).includes(c));
  });
  const key = sort === 'updated' ? 'updated_at' : 'published_at';
  items.sort((a, b) => Date.parse(b[key]) - Date.parse(a[key]));
  const page = Math.max(1, parseInt(q.page, 10) || 1);
  const slice = items.slice((page - 1) * FANFICS_PER_PAGE, page * FANFICS_PER_PAGE);
  res.json({
    ok: true, page, pages: Math.max(1, Math.ceil(items.length / FANFICS_PER_PAGE)), total: items.length,
    perPage: FANFICS_PER_PAGE, sortMode: sort, items: slice.map((f) => card(f, req)),
  });
}

app.get('/api/fanfics', (req, res) => listFanfics(req, res, false));
app.get('/api/fanfics/ai', (req, res) => listFanfics(req, res, true));

// Chapter kinds: numbered kinds count up ("Глава 1", "Глава 2"), others show their title ("Пролог").
function chapterKinds(f) {
  let num = 0;
  return f.chapters.map((c) => {
    const numbered = !!c.kind_use_number;
    if (numbered) num++;
    return { numbered, num: numbered ? num : null, label: numbered ? `${c.kind_title} ${num}` : c.kind_title };
  });
}

function navItem(c, i, kind) {
  return {
    id: c.id, chapter_order: i + 1, title: c.title, kind_slug: c.kind_slug, kind_title: c.kind_title, kind_icon: null,
    kind_use_number: kind.numbered ? 1 : 0, kind_show_number: kind.numbered ? 1 : 0, kind_num: kind.num,
    kind_head: kind.label, kind_head_icon: null,
  };
}

function cycleOf(f) {
  const cycle = store.cycles.find((c) => c.works.some((w) => w.fanfic_id === f.id));
  if (!cycle) return null;
  const works = [...cycle.works].sort((a, b) => a.position - b.position);
  const at = works.findIndex((w) => w.fanfic_id === f.id);
  const item = (w) => {
    if (!w) return null;
    const other = fanficById(w.fanfic_id);
    return {
      item_id: w.item_id, fanfic_id: w.fanfic_id, position: w.position, title: other.title, slug: '',
      href: `/fanfic/${other.id}`, cover_image: other.cover_image, role_slug: w.role_slug || null,
      role_title: w.role_title || null, relation_slug: w.relation_slug || null, relation_title: w.relation_title || null,
      relation_note: w.relation_note || null, is_current: w.fanfic_id === f.id,
    };
  };
  return {
    cycle_id: cycle.cycle_id, title: cycle.title, description: cycle.description, works_count: works.length,
    current: item(works[at]), prev: item(works[at - 1]), next: item(works[at + 1]),
  };
}

app.get('/api/fanfics/:id', (req, res) => {
  const f = fanficById(req.params.id);
  if (!f) return res.status(404).json({ ok: false, error: 'not_found' });
  const author = authorOf(f);
  const kinds = chapterKinds(f);
  const own = !!req.user && req.user.id === f.author_id;
  res.json({
    ok: true,
    item: {
      ...card(f, req), author_avatar: author.avatar, author_avatar_url: abs(req, author.avatar),
      age_rating: f.age_rating, age_rating_num: f.age_rating_num, fandom_id: f.fandom_id,
      description: f.description, dedication: f.dedication, notes: f.notes, characters: f.characters, pairings: f.pairings,
      published_at: f.published_at, updated_at: f.updated_at, stats: fanficSize(f),
      chapters: f.chapters.map((c, i) => ({
        id: c.id, title: c.title, chapter_order: i + 1, kind_slug: c.kind_slug, kind_title: c.kind_title,
        kind_label: kinds[i].label, kind_number: kinds[i].num, web_url: abs(req, `/fanfic/${f.id}/chapter/${c.id}`),
      })),
      audio: (f.audio || []).map((a) => ({
        id: a.id, title: a.title, url: a.url, absolute_url: abs(req, a.url), mime_type: a.mime_type, file_size: store.fileSize(a.url),
      })),
      team: (f.team || []).map((t) => {
        const u = store.userById(t.user_id);
        return {
          user_id: u.id, username: u.username, avatar: u.avatar, avatar_url: abs(req, u.avatar), role: t.role,
          note: t.note || null, chapters_from: t.chapters_from || null, chapters_to: t.chapters_to || null,
        };
      }),
      cycle: cycleOf(f),
      author_socials: author.socials || null,
      perms: { canEdit: own, canDelete: own, canChangeStatus: own },
    },
  });
});

// An unknown chapter is ok=false with error "not_found" in a 200 body, as the reader's repository reads it.
app.get('/api/fanfics/:id/chapters/:chapterId', (req, res) => {
  const f = fanficById(req.params.id);
  const i = f ? f.chapters.findIndex((c) => c.id === Number(req.params.chapterId)) : -1;
  if (i < 0) return res.json({ ok: false, error: 'not_found' });
  if (f.age_rating_num >= 18 && !req.user) return res.json({ ok: false, error: 'age_restricted' });
  const c = f.chapters[i];
  const kinds = chapterKinds(f);
  const all = f.chapters.map((x, j) => navItem(x, j, kinds[j]));
  const { chapter_order, kind_icon, kind_use_number, kind_show_number, kind_num, kind_head, kind_head_icon } = all[i];
  res.json({
    ok: true,
    fanfic: { id: f.id, title: f.title, rating: f.rating, age_rating: f.age_rating, author: { id: f.author_id, username: authorOf(f).username } },
    chapter: {
      id: c.id, title: c.title, content: c.content, chapter_order, slug: null, excerpt: stripHtml(c.content).slice(0, 140),
      note_before: c.note_before || '', note_after: c.note_after || '', published_at: c.published_at, updated_at: c.published_at,
      kind_slug: c.kind_slug, kind_title: c.kind_title, kind_icon, kind_use_number, kind_show_number, kind_num, kind_head, kind_head_icon,
    },
    navigation: { prev: all[i - 1] || null, next: all[i + 1] || null, all },
  });
});

// ---- app update ----

app.get('/api/app/update', (req, res) => {
  const u = store.db.update;
  res.json({
    versionCode: u.versionCode, versionName: u.versionName, apkUrl: abs(req, u.file), sha256: apk.sha256,
    sizeBytes: apk.size, required: u.required, title: u.title, changelog: u.changelog,
  });
});

app.use('/api', (req, res) => res.status(404).json({ ok: false, error: 'not_found' }));

server.listen(PORT, HOST, () => console.log(`[stub] listening on http://${HOST}:${PORT}/ (files in ${DATA_DIR})`));
