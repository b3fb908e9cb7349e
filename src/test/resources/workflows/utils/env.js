$$environment.twice = null;
exports.twice = $$environment.twice('ab');
