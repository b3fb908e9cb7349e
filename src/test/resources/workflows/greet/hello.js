var calc = require('calc/add');
var api = require('v1/version');
var name = $$environment.parameters.get().get('name');
logger.info('hello ' + name);
console.warn('warned', 1);
exports.greeting = 'Hello, ' + name;
exports.sum = calc.add(2, 3);
exports.api = api.version;
