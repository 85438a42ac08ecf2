// Function body: CocosJsInjector wraps it in (function(){try{...}catch(e){...}})() and hands it to
// the engine's evalString, again and again until "cocos js hook installed" comes back.
var g = typeof globalThis !== 'undefined' ? globalThis : this;
if (g.__gtCocosHooked || typeof cc === 'undefined' || !cc.Label || typeof jsb === 'undefined'
    || !jsb.reflection) {
  return;
}
var CLS = 'com/gt/translate/inject/CocosJsBridge';
var CJK = /[\u4e00-\u9fff]/;

function call(name, sig, arg) {
  return arguments.length > 2 ? jsb.reflection.callStaticMethod(CLS, name, sig, arg)
      : jsb.reflection.callStaticMethod(CLS, name, sig);
}

function descriptorOf(proto, name) {
  for (var p = proto; p; p = Object.getPrototypeOf(p)) {
    var d = Object.getOwnPropertyDescriptor(p, name);
    if (d) return d;
  }
  return null;
}

var proto = cc.Label.prototype;
var desc = descriptorOf(proto, 'string');
if (!desc || !desc.set) {
  call('reportDiagnostic', '(Ljava/lang/String;)V', 'cocos js hook failed: cc.Label.string has no setter');
  return;
}
Object.defineProperty(proto, 'string', {
  configurable: true,
  enumerable: desc.enumerable,
  get: desc.get,
  set: function (value) {
    var text = value == null ? '' : String(value);
    if (CJK.test(text)) {
      var out = call('translateText', '(Ljava/lang/String;)Ljava/lang/String;', text);
      if (out && out !== text) {
        var font = call('fontPatchPath', '()Ljava/lang/String;');
        if (font && this.fontFamily !== font) {
          this.useSystemFont = true;
          this.fontFamily = font;
        }
        text = out;
      }
    }
    desc.set.call(this, text);
  }
});

// Labels loaded from scenes and prefabs get their text without the setter: pass it through on
// enable, and once now for the labels already shown.
var onEnable = proto.onEnable;
proto.onEnable = function () {
  if (onEnable) onEnable.apply(this, arguments);
  if (CJK.test(this.string)) this.string = this.string;
};
try {
  var scene = cc.director && cc.director.getScene();
  var shown = scene ? scene.getComponentsInChildren(cc.Label) : [];
  for (var i = 0; i < shown.length; i++) shown[i].string = shown[i].string;
} catch (e) {}

// Image loads: replaced by a patch when there is one, else reported for capture; both only
// while the SDK says image capture is on.
if (typeof jsb.loadImage === 'function') {
  var loadImage = jsb.loadImage;
  jsb.loadImage = function (path, callback) {
    if (!call('isImageCaptureEnabled', '()Z')) return loadImage.apply(this, arguments);
    var patch = call('resolveImagePatch', '(Ljava/lang/String;)Ljava/lang/String;', String(path));
    return loadImage.call(this, patch || path, function (info) {
      if (info && !patch) {
        jsb.reflection.callStaticMethod(CLS, 'reportImageAsset', '(Ljava/lang/String;II)V',
            String(path), info.width | 0, info.height | 0);
      }
      if (callback) callback.apply(this, arguments);
    });
  };
}

g.__gtCocosHooked = true;
call('reportDiagnostic', '(Ljava/lang/String;)V', 'cocos js hook installed');
