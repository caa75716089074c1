// FaceDetectModule for pages: FaceDetectModule.detect({detectNum: 2}, function (result) {...}).
window.FaceDetectModule = {
  detect: function (param, callback) {
    return md.call('FaceDetectModule', 'detect', param, callback);
  }
};
