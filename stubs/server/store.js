// Stand-in for the app's backend (which can't be had here): the in-memory state loaded from
// data/seed.json (reset on every start), the files it points to, and the JSON shapes the app reads.
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const media = require('./media');

const db = JSON.parse(fs.readFileSync(path.join(__dirname, 'data', 'seed.json'), 'utf8'));
const { users, chats, messages, fanfics, cycles } = db;
const packs = db.sticker_packs;
const sessions = new Map(); // session id -> { id, csrf, userId, pending }
const uploads = new Map(); // upload_token -> uploaded chat file waiting for message:send
const SESSION_COOKIE = 'renvano_sid';
let dataDir = null;

const nextIds = {
  message: Math.max(0, ...messages.map((m) => m.id)) + 1,
  attachment: 1,
  pack: Math.max(0, ...packs.map((p) => p.id)) + 1,
  sticker: Math.max(0, ...packs.flatMap((p) => p.items.map((i) => i.id))) + 1,
};
const nextId = (kind) => nextIds[kind]++;
const randomHex = (bytes) => crypto.randomBytes(bytes).toString('hex');

// "/files/a/b.png" -> <dataDir>/a/b.png
function filePath(urlPath) {
  return path.join(dataDir, urlPath.replace(/^\/files\//, ''));
}

function writeFile(urlPath, buf) {
  const p = filePath(urlPath);
  fs.mkdirSync(path.dirname(p), { recursive: true });
  fs.writeFileSync(p, buf);
}

function fileSize(urlPath) {
  try {
    return fs.statSync(filePath(urlPath)).size;
  } catch {
    return 0;
  }
}

// Writes the seed's images, tones and the update APK; returns the APK's sha256 and size.
function init(dir) {
  dataDir = dir;
  fs.rmSync(dir, { recursive: true, force: true });
  for (const sub of ['uploads', 'stickers']) fs.mkdirSync(path.join(dir, sub), { recursive: true });
  db.images.forEach((i) => writeFile(i.path, media.solidPng(i.color, i.size)));
  db.tones.forEach((t) => writeFile(t.path, media.toneWav(t.hz, t.seconds)));
  const apk = media.tinyZip(`Update ${db.update.versionName} (versionCode ${db.update.versionCode})\n`);
  writeFile(db.update.file, apk);
  messages.forEach((m) => {
    m.attachments = (m.attachments || []).map((a) => ({ id: nextId('attachment'), size: fileSize(a.url), ...a }));
    m.reactions = m.reactions || [];
  });
  packs.forEach((p) => p.items.forEach((i) => Object.assign(i, { pack_id: p.id, bytes: fileSize(i.file_url) })));
  return { sha256: crypto.createHash('sha256').update(apk).digest('hex'), size: apk.length };
}

const userById = (id) => users.find((u) => u.id === id) || null;
const publicUser = (u) => ({ id: u.id, username: u.username, avatar: u.avatar, role: u.role, is_patron: u.is_patron });
const chatById = (id) => chats.find((c) => c.id === id) || null;
const isMember = (chat, userId) => !!chat && chat.members.includes(userId);
const messageById = (id) => messages.find((m) => m.id === id) || null;

function findSticker(itemId) {
  for (const pack of packs) {
    const item = pack.items.find((i) => i.id === itemId);
    if (item) return { pack, item };
  }
  return null;
}

function newSession() {
  const s = { id: randomHex(16), csrf: randomHex(16), userId: null, pending: null };
  sessions.set(s.id, s);
  return s;
}

function sessionFromCookie(header) {
  for (const part of String(header || '').split(';')) {
    const [name, ...rest] = part.trim().split('=');
    if (name === SESSION_COOKIE) return sessions.get(rest.join('=')) || null;
  }
  return null;
}

// viewerId decides `reacted`; broadcasts pass none and send null.
function messageDto(m, viewerId) {
  const author = userById(m.user_id);
  const sticker = m.sticker_item_id ? findSticker(m.sticker_item_id) : null;
  const reply = m.reply_to_id ? messageById(m.reply_to_id) : null;
  const replySticker = reply && reply.sticker_item_id ? findSticker(reply.sticker_item_id) : null;
  return {
    id: m.id,
    chat_id: m.chat_id,
    user_id: m.user_id,
    username: author.username,
    avatar: author.avatar,
    content: m.content || null,
    sticker_item_id: m.sticker_item_id || null,
    sticker_url: sticker ? sticker.item.file_url : null,
    reply_to_id: m.reply_to_id || null,
    reply_username: reply ? userById(reply.user_id).username : null,
    reply_content: reply ? reply.content || null : null,
    reply_sticker_item_id: reply ? reply.sticker_item_id || null : null,
    reply_sticker_url: replySticker ? replySticker.item.file_url : null,
    created_at: m.created_at,
    edited_at: m.edited_at || null,
    attachments: m.attachments.map((a) => ({ message_id: m.id, ...a })),
    reactions: m.reactions.map((r) => ({
      emoji: r.emoji,
      c: r.user_ids.length,
      count: r.user_ids.length,
      reacted: viewerId ? r.user_ids.includes(viewerId) : null,
    })),
    client_nonce: m.client_nonce || null,
  };
}

const chatMessages = (chat) => messages.filter((m) => m.chat_id === chat.id).sort((a, b) => a.id - b.id);
const lastMessage = (chat) => chatMessages(chat).pop() || null;

function unreadCount(chat, userId) {
  const read = chat.read[userId] || 0;
  return messages.filter((m) => m.chat_id === chat.id && m.id > read && m.user_id !== userId).length;
}

function chatDto(chat, userId) {
  const last = lastMessage(chat);
  return {
    id: chat.id,
    title: chat.title,
    slug: chat.slug,
    is_private: chat.is_private,
    is_archived: chat.is_archived,
    created_at: chat.created_at,
    unread_count: unreadCount(chat, userId),
    last_at: last ? last.created_at : null,
    last_text: last ? last.content || null : null,
    last_user: last ? userById(last.user_id).username : null,
    last_message: last ? messageDto(last, userId) : null,
  };
}

// Payload of chat:list:last for one member.
function chatLastEvent(chat, userId) {
  const { id, title, is_private, is_archived, unread_count, last_at, last_text, last_user, last_message } = chatDto(chat, userId);
  return { chatId: id, title, is_private, is_archived, unread_count, last_at, last_text, last_user, message: last_message };
}

module.exports = {
  db, users, chats, messages, packs, fanfics, cycles, sessions, uploads, SESSION_COOKIE,
  init, nextId, randomHex, fileSize, userById, publicUser, chatById, isMember, messageById, findSticker,
  newSession, sessionFromCookie, messageDto, chatMessages, unreadCount, chatDto, chatLastEvent,
};
