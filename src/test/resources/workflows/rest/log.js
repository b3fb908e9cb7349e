logger.info('first');
console.warn('second', 2);
logger.error('third');
