exports.version = 'api';
