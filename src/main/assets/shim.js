// Injected by MainActivity into every page (twice per load). Defines window.__umtSave(url, name),
// which onDownload calls for blob: and data: URLs: the bytes behind the URL stream to the UMTApp
// bridge as saveStart, saveChunk (each chunk complete base64), saveEnd, or saveFail on an error.
(function () {
  if (window.__umtSave) return;
  // A multiple of 3 bytes, so every chunk encodes to base64 without padding in the middle.
  var CHUNK = 3 * 16384;
  window.__umtSave = function (url, name) {
    var id = '';
    return fetch(url).then(function (r) { return r.blob(); }).then(function (blob) {
      id = UMTApp.saveStart(name || '', blob.type || '');
      // An empty id: the app refused the save.
      if (!id) return;
      return blob.arrayBuffer().then(function (buf) {
        var bytes = new Uint8Array(buf);
        for (var i = 0; i < bytes.length; i += CHUNK) {
          var part = bytes.subarray(i, i + CHUNK), s = '';
          for (var j = 0; j < part.length; j++) s += String.fromCharCode(part[j]);
          UMTApp.saveChunk(id, btoa(s));
        }
        UMTApp.saveEnd(id);
      });
    }).catch(function () {
      if (id) UMTApp.saveFail(id);
    });
  };
})();
