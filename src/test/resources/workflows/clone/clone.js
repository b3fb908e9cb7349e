exports.cloned = true;
