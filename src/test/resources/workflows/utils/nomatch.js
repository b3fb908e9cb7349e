exports.parsed = Packages.jetbrains.youtrack.scripts.sandbox.Utils.toUnixTimestamp('soon', ['yyyy-MM-dd', 'dd.MM.yyyy'], null);
