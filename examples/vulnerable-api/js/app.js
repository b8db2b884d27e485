const _ = require('lodash');

_.merge({}, JSON.parse('{}'));
_.chunk([1, 2], 1);
