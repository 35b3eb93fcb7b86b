-- tables that integracao/source/databasejoindynamic.ktr joins (database etl)
CREATE DATABASE etl;
CREATE TABLE etl.item (id INT PRIMARY KEY, name VARCHAR(30));
INSERT INTO etl.item VALUES (1,'um'),(2,'dois'),(3,'tres'),(4,'quatro'),(5,'cinco'),(6,'seis');
CREATE TABLE etl.item_old (id INT PRIMARY KEY, name VARCHAR(30));
INSERT INTO etl.item_old VALUES (5,'cinco antigo'),(7,'sete');
