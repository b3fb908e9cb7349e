var Utils = Packages.jetbrains.youtrack.scripts.sandbox.Utils;
exports.parsed = Utils.toUnixTimestamp('02.01.2020 03:04', ['yyyy-MM-dd', 'dd.MM.yyyy HH:mm'], 'UTC');
exports.formatted = Utils.formatTimestamp(0, 'yyyy-MM-dd HH:mm', 'Asia/Tokyo');
exports.byProfile = Utils.formatTimestamp(0, null, null);
exports.parsedByProfile = Utils.toUnixTimestamp(exports.byProfile, null, null);
exports.distance = Utils.getLevenshteinDistance('kitten', 'sitting');
