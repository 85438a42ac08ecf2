// Runs gt_cocos_inject.js (argv[2]) in Node, wrapped as CocosJsInjector wraps it, against a stand-in
// cc.Label and jsb.reflection answering for CocosJsBridge.
const assert = require('assert');
const fs = require('fs');
const vm = require('vm');
const source = fs.readFileSync(process.argv[2], 'utf8');
const wrapped = "(function(){try{" + source + "\n}catch(e){try{console.log('gt cocos aar inject failed: '+(e&&e.message?e.message:e));}catch(_e){}}})();";

const ctx = vm.createContext({console});
const evalString = () => vm.runInContext(wrapped, ctx);
const java = {calls: [], diags: [], font: '', capture: false, patches: {'img/a.png': '/files/a.png'},
  texts: {'开始游戏': 'Start', '领取': 'Claim'}};
ctx.jsb = {
  reflection: {callStaticMethod(cls, name, sig, ...args) {
    assert.strictEqual(cls, 'com/gt/translate/inject/CocosJsBridge');
    java.calls.push(name + ' ' + sig);
    switch (name) {
      case 'translateText': return java.texts[args[0]] || args[0];
      case 'reportDiagnostic': java.diags.push(args[0]); return undefined;
      case 'fontPatchPath': return java.font;
      case 'isImageCaptureEnabled': return java.capture;
      case 'resolveImagePatch': return java.patches[args[0]] || '';
      case 'reportImageAsset': java.reported = args; return undefined;
    }
    throw new Error('unexpected ' + name);
  }},
  loadImage(path, cb) { java.loaded = path; cb({width: 4, height: 2}); }
};
const countOf = name => java.calls.filter(c => c.startsWith(name + ' ')).length;

// The engine is not up yet: nothing happens, no report.
evalString();
assert.deepStrictEqual(java.diags, []);

// cc.Label as the engine defines it: an accessor on a base prototype, plus onEnable.
class Base { get string() { return this._string; } set string(v) { this._string = '' + v; } }
class Label extends Base { constructor(s) { super(); this._string = s; this.fontFamily = 'Arial'; } onEnable() { this.enabled = true; } }
const shown = new Label('开始游戏');
ctx.cc = {Label, director: {getScene: () => ({getComponentsInChildren: t => (t === Label ? [shown] : [])})}};
java.font = '/files/fonts/en.ttf';
evalString();
assert.deepStrictEqual(java.diags, ['cocos js hook installed']);
assert.strictEqual(shown.string, 'Start');
assert.strictEqual(shown.fontFamily, '/files/fonts/en.ttf');
assert.strictEqual(shown.useSystemFont, true);

// Idempotent: a second eval neither reports again nor wraps the setter twice.
evalString();
assert.deepStrictEqual(java.diags, ['cocos js hook installed']);
const before = countOf('translateText');
const label = new Label('');
java.font = '';
label.string = '领取';
assert.strictEqual(label.string, 'Claim');
assert.strictEqual(label.fontFamily, 'Arial');
assert.strictEqual(countOf('translateText'), before + 1);
assert.ok(java.calls.includes('translateText (Ljava/lang/String;)Ljava/lang/String;'));
label.string = 'Hello';
label.string = '未收录文本';
assert.strictEqual(label.string, '未收录文本');
assert.strictEqual(countOf('translateText'), before + 2);

// A label whose text came from a scene file is translated when enabled.
const loaded = new Label('开始游戏');
loaded.onEnable();
assert.strictEqual(loaded.enabled, true);
assert.strictEqual(loaded.string, 'Start');

// Image loads: untouched while capture is off; then patched or reported.
ctx.jsb.loadImage('img/a.png', () => {});
assert.strictEqual(java.loaded, 'img/a.png');
assert.strictEqual(countOf('resolveImagePatch'), 0);
java.capture = true;
let got = null;
ctx.jsb.loadImage('img/a.png', info => { got = info; });
assert.strictEqual(java.loaded, '/files/a.png');
assert.deepStrictEqual(got, {width: 4, height: 2});
assert.strictEqual(java.reported, undefined);
ctx.jsb.loadImage('img/b.png', () => {});
assert.strictEqual(java.loaded, 'img/b.png');
assert.deepStrictEqual(java.reported, ['img/b.png', 4, 2]);
console.log('gt_cocos_inject ok');
