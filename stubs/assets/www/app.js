// Stand-in for the bundled web frontend's script (not rebuilt here): playlist import, channel
// list, playback, and the window.__solviTix hooks that the app's remote keys call.
(function () {
  var backend = (window.__IPTVNATOR_CONFIG__ || {}).BACKEND_URL || '/api';
  var $ = function (id) { return document.getElementById(id); };
  var video = $('player');
  var playing = null;
  var exitArmedAt = 0;

  function post() {
    // No bridge in a desktop browser: nothing to tell.
    if (window.SolviTix) window.SolviTix.postMessage(JSON.stringify([].slice.call(arguments)));
  }

  function status(text) { $('status').textContent = text; }

  function stop() {
    video.pause();
    video.removeAttribute('src');
    video.hidden = true;
    playing = null;
  }

  function play(item) {
    playing = item;
    video.hidden = false;
    video.src = item.url;
    video.play().catch(function () {});
  }

  video.addEventListener('error', function () {
    if (playing) post('onPlaybackError', playing.url, playing.name);
  });

  function list(record) {
    var ul = $('channels');
    ul.innerHTML = '';
    record.playlist.items.forEach(function (item) {
      var li = document.createElement('li');
      li.tabIndex = 0;
      li.textContent = item.name + (item.group.title ? ' [' + item.group.title + ']' : '');
      li.onclick = function () { play(item); };
      li.onkeydown = function (e) { if (e.key === 'Enter') play(item); };
      ul.appendChild(li);
    });
    status(record.title + ': ' + record.count + ' channels');
  }

  $('import').onsubmit = function (e) {
    e.preventDefault();
    status('Importing…');
    fetch(backend + '/provider-targets', {
      method: 'POST',
      headers: { 'Content-Type': 'application/json' },
      body: JSON.stringify({ url: $('url').value })
    }).then(function (r) { return r.json(); }).then(function (target) {
      if (!target.targetId) throw new Error(target.message);
      return fetch(backend + '/parse?targetId=' + encodeURIComponent(target.targetId));
    }).then(function (r) { return r.json(); }).then(function (record) {
      if (!record.playlist) throw new Error(record.message);
      list(record);
    }).catch(function (error) {
      status('Import failed: ' + error.message);
      post('toast', 'Import failed');
    });
  };

  window.__solviTix = {
    back: function () {
      if (playing) { stop(); return true; }
      if (Date.now() - exitArmedAt < 2000) { post('exitApp'); return true; }
      exitArmedAt = Date.now();
      post('showExitHint');
      return true;
    },
    menu: function () { $('url').focus(); },
    media: function (command) {
      if (!playing) return;
      if (command === 'play' || (command === 'playpause' && video.paused)) video.play();
      else if (command === 'pause' || command === 'playpause') video.pause();
      else if (command === 'stop') stop();
      else if (command === 'rewind') video.currentTime -= 10;
      else if (command === 'fastforward') video.currentTime += 10;
    },
    setForeground: function (foreground) { if (!foreground) video.pause(); }
  };

  post('onReady');
})();
