// Stand-in for the app's backend (which can't be had here): the Socket.IO side of the chat.
// The socket's user is the session named by the cookie of its handshake (the same cookie the REST
// login set). Rooms: "chat:<id>" for joined chats, "chatlist:<userId>" for chat-list updates.
'use strict';
const { Server } = require('socket.io');
const store = require('./store');

const MAX_TEXT = 4000;
const MAX_ATTACHMENTS = 10;
const fail = (error) => ({ ok: false, error });

module.exports = function attachRealtime(httpServer) {
  const io = new Server(httpServer, { allowEIO3: true });

  function pushChatLast(chat, userIds = chat.members) {
    userIds.forEach((uid) => io.to(`chatlist:${uid}`).emit('chat:list:last', store.chatLastEvent(chat, uid)));
  }

  function memberChat(user, chatId) {
    const chat = store.chatById(Number(chatId));
    return store.isMember(chat, user.id) ? chat : null;
  }

  function ownMessage(user, messageId) {
    const m = store.messageById(Number(messageId));
    if (!m || !memberChat(user, m.chat_id)) return { error: 'not_found' };
    if (m.user_id !== user.id) return { error: 'forbidden' };
    return { m };
  }

  function sendMessage(user, data) {
    const chat = memberChat(user, data.chatId);
    if (!chat) return fail('not_found');
    const text = typeof data.text === 'string' ? data.text.trim() : '';
    if (text.length > MAX_TEXT) return fail('too_long');
    let sticker = null;
    if (data.stickerItemId != null) {
      if (!user.is_patron) return fail('not_patron');
      sticker = store.findSticker(Number(data.stickerItemId));
      const owner = sticker && sticker.pack.owner_user_id;
      if (!sticker || (owner != null && owner !== user.id)) return fail('sticker_forbidden');
    }
    const tokens = Array.isArray(data.attachments)
      ? data.attachments.map((a) => (typeof a === 'string' ? a : a && a.upload_token))
      : [];
    if (tokens.length > MAX_ATTACHMENTS) return fail('too_many_attachments');
    const files = tokens.map((t) => store.uploads.get(t));
    const usable = (f) => f && f.userId === user.id && f.chatId === chat.id && f.expires_at > Date.now();
    if (!files.every(usable)) return fail('upload_failed');
    if (!text && !sticker && !files.length) return fail('empty_message');
    tokens.forEach((t) => store.uploads.delete(t));
    const reply = data.replyToId != null ? store.messageById(Number(data.replyToId)) : null;
    const m = {
      id: store.nextId('message'),
      chat_id: chat.id,
      user_id: user.id,
      content: text || null,
      sticker_item_id: sticker ? sticker.item.id : null,
      reply_to_id: reply && reply.chat_id === chat.id ? reply.id : null,
      created_at: new Date().toISOString(),
      attachments: files.map((f) => ({
        id: store.nextId('attachment'), kind: f.kind, url: f.path, mime: f.mime, size: f.size, original_name: f.original_name,
      })),
      reactions: [],
      client_nonce: typeof data.clientNonce === 'string' ? data.clientNonce : null,
    };
    store.messages.push(m);
    chat.read[user.id] = m.id;
    const message = store.messageDto(m);
    io.to(`chat:${chat.id}`).emit('message:new', message);
    pushChatLast(chat);
    return { ok: true, message };
  }

  function editMessage(user, data) {
    const { m, error } = ownMessage(user, data.messageId);
    if (error) return fail(error);
    const text = typeof data.text === 'string' ? data.text.trim() : '';
    if (!text) return fail('empty_message');
    if (text.length > MAX_TEXT) return fail('too_long');
    m.content = text;
    m.edited_at = new Date().toISOString();
    const message = store.messageDto(m);
    io.to(`chat:${m.chat_id}`).emit('message:edited', message);
    pushChatLast(store.chatById(m.chat_id));
    return { ok: true, message };
  }

  // Also used by the REST delete.
  function deleteMessage(user, messageId) {
    const { m, error } = ownMessage(user, messageId);
    if (error) return fail(error);
    store.messages.splice(store.messages.indexOf(m), 1);
    io.to(`chat:${m.chat_id}`).emit('message:deleted', { chatId: m.chat_id, messageId: m.id });
    pushChatLast(store.chatById(m.chat_id));
    return { ok: true };
  }

  io.use((socket, next) => {
    const session = store.sessionFromCookie(socket.request.headers.cookie);
    const user = session && session.userId ? store.userById(session.userId) : null;
    if (!user) return next(new Error('unauthorized'));
    socket.data.user = user;
    socket.data.sid = session.id;
    next();
  });

  io.on('connection', (socket) => {
    const user = socket.data.user;
    socket.join(`sid:${socket.data.sid}`);

    // Every handler takes (payload?, ack?); a failure without an ack goes out as chat:error.
    const on = (event, handler) => socket.on(event, (...args) => {
      const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
      const data = args[0] && typeof args[0] === 'object' ? args[0] : {};
      const result = handler(data);
      if (ack) ack(result);
      else if (!result.ok) socket.emit('chat:error', { reason: result.error });
    });

    on('chatlist:join', () => {
      socket.join(`chatlist:${user.id}`);
      return { ok: true };
    });
    on('chat:join', (data) => {
      const chat = memberChat(user, data.chatId);
      if (!chat) return fail('not_found');
      socket.join(`chat:${chat.id}`);
      return { ok: true };
    });
    on('chat:leave', (data) => {
      socket.leave(`chat:${Number(data.chatId)}`);
      return { ok: true };
    });
    on('typing', (data) => {
      const chat = memberChat(user, data.chatId);
      if (!chat) return fail('not_found');
      socket.to(`chat:${chat.id}`).emit('typing', {
        chatId: chat.id, userId: user.id, username: user.username, state: !!data.state,
      });
      return { ok: true };
    });
    on('message:send', (data) => sendMessage(user, data));
    on('message:edit', (data) => editMessage(user, data));
    on('message:delete', (data) => deleteMessage(user, data.messageId));
  });

  return {
    io,
    pushChatLast,
    deleteMessage,
    // Logout ends the session's sockets too.
    dropSession: (sid) => io.in(`sid:${sid}`).disconnectSockets(true),
  };
};
