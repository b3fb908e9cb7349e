exports.rule = 1;
