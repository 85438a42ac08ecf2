// Runs gt_inject.js (argv[2]) in Node against a minimal hand-made DOM, as WebViewTranslator does.
const assert = require('assert');
const fs = require('fs');
const vm = require('vm');
const script = fs.readFileSync(process.argv[2], 'utf8');

class Node {
  constructor(type, name, value) { Object.assign(this, {nodeType: type, nodeName: name, nodeValue: value, childNodes: []}); }
  get firstChild() { return this.childNodes[0] || null; }
  get nextSibling() { const s = this.parentNode ? this.parentNode.childNodes : []; return s[s.indexOf(this) + 1] || null; }
  appendChild(c) { c.parentNode = this; this.childNodes.push(c); return c; }
  getElementsByTagName(tag) {
    const out = [];
    const walk = n => n.childNodes.forEach(c => { if (c.nodeName === tag.toUpperCase()) out.push(c); walk(c); });
    walk(this); return out;
  }
}
const el = (name, ...kids) => { const e = new Node(1, name.toUpperCase(), null); kids.forEach(k => e.appendChild(typeof k === 'string' ? new Node(3, '#text', k) : k)); return e; };

function page(body, withFontFace) {
  const calls = {requestBatch: [], reportCanvas: 0, reportDiagnostic: [], observers: [], fonts: []};
  const html = el('html', el('head'), body);
  const document = Object.assign(html, {documentElement: html, head: html.childNodes[0], body,
    createElement: el, fonts: {add: f => calls.fonts.push(f), delete: () => {}}});
  const window = {document, JSON,
    GtTranslateBridge: {requestBatch: s => calls.requestBatch.push(JSON.parse(s)),
      reportCanvas: () => calls.reportCanvas++, reportDiagnostic: m => calls.reportDiagnostic.push(m)},
    MutationObserver: function (cb) { this.cb = cb; this.observe = (t, o) => calls.observers.push(this); }};
  if (withFontFace) window.FontFace = function (family, src) { Object.assign(this, {family, src}); this.load = () => Promise.resolve(this); };
  window.window = window;
  const ctx = vm.createContext(window);
  // Java's seed, then the script.
  const inject = lang => vm.runInContext("window.__GT=window.__GT||{};if(window.__GT.lang&&window.__GT.lang!='" + lang
    + "'){window.__GT.tmap={};window.__GT.requested={};window.__GT.layaNodes=[];}window.__GT.lang='" + lang + "';" + script, ctx);
  return {calls, window, document, inject, run: js => vm.runInContext(js, ctx)};
}

// A page with Chinese text: one batch of its Chinese text nodes, trimmed, none from scripts.
const start = el('p', '\n  开始游戏 ');
const body = el('body', el('h1', '新手活动'), start, el('button', '领取'), el('p', 'Hello'), el('script', "var t='脚本'"));
const p = page(body, true);
p.inject('en');
assert.deepStrictEqual(p.calls.requestBatch, [['新手活动', '开始游戏', '领取']]);
assert.strictEqual(p.calls.observers.length, 1);

// Re-evaluation (every second): no new request, no second observer.
p.inject('en');
assert.strictEqual(p.calls.requestBatch.length, 1);
assert.strictEqual(p.calls.observers.length, 1);

// apply: hits replace the nodes' text, keeping the whitespace around it.
p.run(`window.__GT.apply('{"开始游戏":"Start Game","领取":"Claim"}');`);
assert.strictEqual(start.firstChild.nodeValue, '\n  Start Game ');
assert.strictEqual(body.childNodes[2].firstChild.nodeValue, 'Claim');
assert.strictEqual(body.childNodes[0].firstChild.nodeValue, '新手活动');

// New nodes through the observer: known texts are written at once, new ones requested.
const added = body.appendChild(el('div', '领取', el('span', '每日签到')));
p.calls.observers[0].cb([{type: 'childList', target: body, addedNodes: [added]}]);
assert.strictEqual(added.firstChild.nodeValue, 'Claim');
assert.deepStrictEqual(p.calls.requestBatch[1], ['每日签到']);

// A language change (seed resets the caches): the original sources are requested again.
p.inject('vi');
assert.deepStrictEqual(p.calls.requestBatch[2], ['新手活动', '开始游戏', '领取', '每日签到']);
assert.strictEqual(p.calls.reportCanvas, 0);

// Font: chunks joined into one data URL, installed through FontFace, then styled.
p.run(`window.__GT.fontChunk(0,2,'AAEC');window.__GT.fontChunk(1,2,'AwQ=');window.__GT.installFont('GtFont');`);
assert.strictEqual(p.calls.fonts.length, 1);
assert.strictEqual(p.calls.fonts[0].family, 'GtFont');
assert.strictEqual(p.calls.fonts[0].src, 'url(data:font/ttf;base64,AAECAwQ=)');
assert.match(p.document.head.childNodes[0].textContent, /font-family:"GtFont"/);

// Without FontFace: an @font-face rule from the data URL.
const q = page(el('body', el('p', '开始游戏')), false);
q.inject('en');
q.run(`window.__GT.fontChunk(0,1,'AAEC');window.__GT.installFont('GtFont');`);
assert.match(q.document.head.childNodes[0].textContent, /@font-face\{font-family:"GtFont";src:url\(data:font\/ttf;base64,AAEC\);\}/);

// A canvas page without DOM text: reported once, also across re-evaluations.
const c = page(el('body', el('canvas'), el('p', 'Loading')), true);
c.inject('en');
c.inject('en');
assert.strictEqual(c.calls.reportCanvas, 1);
assert.strictEqual(c.calls.requestBatch.length, 0);
console.log('gt_inject ok');
