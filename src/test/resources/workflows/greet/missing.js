require('calc/nothing');
