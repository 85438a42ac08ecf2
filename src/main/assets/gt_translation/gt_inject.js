// Evaluated by WebViewTranslator after its seed of window.__GT (lang, and tmap/requested/layaNodes
// reset on a language change); evaluated again about every second, so it must stay idempotent.
(function () {
  var G = window.__GT = window.__GT || {};
  G.tmap = G.tmap || {};
  G.requested = G.requested || {};
  G.layaNodes = G.layaNodes || [];
  var CJK = /[\u4e00-\u9fff]/;
  var SKIP = { SCRIPT: 1, STYLE: 1, NOSCRIPT: 1, TEXTAREA: 1 };

  function bridge(name, arg) {
    var b = window.GtTranslateBridge;
    try {
      if (b && b[name]) arguments.length > 1 ? b[name](arg) : b[name]();
    } catch (e) {}
  }

  // Source of a text node: the page's text, or the source of the translation we wrote into it.
  function sourceOf(node) {
    if (node.__gtOut !== undefined && node.nodeValue === node.__gtOut) return node.__gtSrc;
    return node.nodeValue.trim();
  }

  function textNodes(root, out) {
    if (!root) return out;
    if (root.nodeType === 3) {
      var parent = root.parentNode;
      if (!(parent && SKIP[parent.nodeName])) out.push(root);
    } else if (root.nodeType === 1 && !SKIP[root.nodeName]) {
      for (var c = root.firstChild; c; c = c.nextSibling) textNodes(c, out);
    }
    return out;
  }

  // Writes known translations into the nodes and returns the Chinese sources not known yet.
  function translateNodes(nodes) {
    var missing = [];
    for (var i = 0; i < nodes.length; i++) {
      var node = nodes[i];
      var src = sourceOf(node);
      if (!src || !CJK.test(src)) continue;
      var target = G.tmap[src];
      if (target !== undefined) {
        var value = node.nodeValue;
        var out = value.slice(0, value.length - value.replace(/^\s+/, '').length) + target
            + value.slice(value.replace(/\s+$/, '').length);
        node.__gtSrc = src;
        node.__gtOut = out;
        if (value !== out) node.nodeValue = out;
      } else if (!G.requested[src]) {
        G.requested[src] = 1;
        missing.push(src);
      }
    }
    return missing;
  }

  function scan(root) {
    var nodes = textNodes(root, []);
    var missing = translateNodes(nodes);
    if (missing.length) bridge('requestBatch', JSON.stringify(missing));
    return nodes;
  }

  function checkCanvas() {
    if (G.canvasReported || !document.getElementsByTagName('canvas').length) return;
    var nodes = textNodes(document.body, []);
    for (var i = 0; i < nodes.length; i++) if (CJK.test(sourceOf(nodes[i]))) return;
    G.canvasReported = true;
    bridge('reportCanvas');
  }

  G.apply = function (json) {
    var map = JSON.parse(json);
    for (var k in map) if (Object.prototype.hasOwnProperty.call(map, k)) G.tmap[k] = map[k];
    translateNodes(textNodes(document.body, []));
  };

  G.fontChunk = function (index, total, b64) {
    if (index === 0 || !G.fontParts || G.fontParts.length !== total) G.fontParts = new Array(total);
    G.fontParts[index] = b64;
  };

  G.installFont = function (family) {
    var parts = G.fontParts || [];
    for (var i = 0; i < parts.length; i++) if (parts[i] === undefined) return;
    if (!parts.length) return;
    var url = 'data:font/ttf;base64,' + parts.join('');
    G.fontParts = null;
    var css = 'body,body *{font-family:"' + family + '",sans-serif !important;}';
    if (window.FontFace && document.fonts) {
      if (G.fontFace) document.fonts.delete(G.fontFace);
      G.fontFace = new FontFace(family, 'url(' + url + ')');
      document.fonts.add(G.fontFace);
      G.fontFace.load().catch(function (e) { bridge('reportDiagnostic', 'font load failed: ' + e); });
    } else {
      css = '@font-face{font-family:"' + family + '";src:url(' + url + ');}' + css;
    }
    var style = G.fontStyle;
    if (!style) {
      style = G.fontStyle = document.createElement('style');
      (document.head || document.documentElement).appendChild(style);
    }
    style.textContent = css;
    bridge('reportDiagnostic', 'font installed ' + family);
  };

  if (!document.body) return;
  var count = scan(document.body).length;
  checkCanvas();
  if (!G.observer && window.MutationObserver) {
    G.observer = new MutationObserver(function (records) {
      for (var i = 0; i < records.length; i++) {
        var r = records[i];
        if (r.type === 'characterData') scan(r.target);
        for (var j = 0; r.addedNodes && j < r.addedNodes.length; j++) scan(r.addedNodes[j]);
      }
      checkCanvas();
    });
    G.observer.observe(document.body, { childList: true, subtree: true, characterData: true });
    bridge('reportDiagnostic', 'gt_inject installed lang=' + G.lang + ' textNodes=' + count);
  }
})();
