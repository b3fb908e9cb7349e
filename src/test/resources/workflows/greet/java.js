exports.map = $$environment.parameters.get().getMap();
