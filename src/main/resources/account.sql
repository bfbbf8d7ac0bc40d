-- The accounts the robot manager reads and marks: robots have jiqiren = 9998; start is 0 while
-- the robot is free and 1 while it is in use.
CREATE TABLE IF NOT EXISTS `account` (
  `id` INT NOT NULL PRIMARY KEY,
  `acc` VARCHAR(64) NOT NULL,
  `nick` VARCHAR(64) NOT NULL DEFAULT '',
  `portrait` VARCHAR(255) NOT NULL DEFAULT '',
  `password` VARCHAR(64) NOT NULL,
  `jiqiren` INT NOT NULL DEFAULT 0,
  `start` INT NOT NULL DEFAULT 0
);
