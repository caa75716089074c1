// The engine's base script: md.call reaches a module through the bridge, md.callback answers it.
window.md = window.md || {
  seq: 0,
  callbacks: {},
  call: function (module, method, param, callback) {
    var id = 'cb' + (++md.seq);
    md.callbacks[id] = callback;
    mdBridge.call(module, method, JSON.stringify(param || {}), id);
    return id;
  },
  callback: function (id, data, error) {
    var callback = md.callbacks[id];
    if (callback) {
      callback(data ? JSON.parse(data) : null, error ? error : null);
    }
  }
};
