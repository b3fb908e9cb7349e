exports.edited = false;
