// Card editor shared by indexbaptismportrait.html (new card: Android.getlogojson + getlogosrc)
// and indexportraitsaved.html (saved card: Android.loadJSONFromFolder). Needs fabric.min.js
// (fabric 5.3.0, copied in by the build). The activities call the globals canvas and save().
var W = 600, H = 900, OUT = 1200; // design size of the templates; exports are 1200x1800
var KEEP = ['name', 'evented']; // kept in saved JSON; evented:false marks the locked frame
var canvas = new fabric.Canvas('c', { backgroundColor: '#fff', preserveObjectStacking: true });
var json = '';

// Keeps the card's current JSON; the Save button hands it to Android.saveall.
function save() {
  json = JSON.stringify(canvas.toJSON(KEEP));
  return json;
}

function fit() {
  var z = document.documentElement.clientWidth / W;
  canvas.setDimensions({ width: W * z, height: H * z });
  canvas.setZoom(z);
}

// Ends text editing and selection before the card is handed out.
function done() {
  var o = canvas.getActiveObject();
  if (o && o.isEditing) o.exitEditing();
  canvas.discardActiveObject().renderAll();
}

// Plain Base64 (no data: prefix) of the card, w pixels wide.
function shot(format, w) {
  var url = canvas.toDataURL({ format: format, quality: 0.95, multiplier: w / canvas.getWidth() });
  return url.substring(url.indexOf(',') + 1);
}

function parse(s) {
  try { return JSON.parse(s); } catch (e) { return null; }
}

function addPhoto(src) {
  fabric.Image.fromURL(src, function (img, err) {
    if (err || !img.width) return;
    img.set({ left: W / 2, top: 265, originX: 'center', originY: 'center' });
    img.scale(Math.min(220 / img.width, 220 / img.height));
    canvas.add(img);
    canvas.renderAll();
    save();
  });
}

function on(id, f) { document.getElementById(id).onclick = function () { done(); f(); }; }
on('save', function () { Android.saveall(save(), shot('png', W)); });
on('png', function () { Android.savePNG(shot('png', OUT), OUT + 'x' + OUT * H / W); });
on('jpeg', function () { Android.saveJPEG(shot('jpeg', OUT)); });
on('pdf', function () { Android.PDFDownloader(shot('png', OUT)); });
// The file input needs no handler: the activity opens the chooser and cropper itself and adds
// the cropped image with fabric.Image.fromURL(...) + save().

canvas.on({ 'object:modified': save, 'text:changed': save, 'object:removed': save });
window.addEventListener('resize', fit);
fit();

var saved = document.body.getAttribute('data-card') == 'saved';
var card = parse(saved ? Android.loadJSONFromFolder() : Android.getlogojson());
canvas.loadFromJSON(card || { objects: [], background: '#fff' }, function () {
  canvas.forEachObject(function (o) { if (!o.evented) o.selectable = false; });
  canvas.renderAll();
  save();
  var photo = saved ? '' : Android.getlogosrc();
  if (photo) addPhoto(photo);
});
