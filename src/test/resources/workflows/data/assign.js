var p = $$environment.parameters.get(), issue = require('data/find').issue(p.get('id'));
issue.set(p.get('to'), issue.get(p.get('from')));
exports.now = issue.get(p.get('to')).size();
