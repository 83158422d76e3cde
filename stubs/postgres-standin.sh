#!/usr/bin/env bash
# Stand-in for the Snowflake service, which can't be had here: installs PostgreSQL from Debian's
# packages where it is missing, starts it on 127.0.0.1:5432 and seeds the database `sales`.
# The connector reaches it through its own JDBC URL; after the URL the connector is plain JDBC.
# Safe to run twice: the seed drops and recreates its objects.
set -euo pipefail

DB=sales
USER_NAME=sales_user
USER_PASSWORD=sales_pass

if ! command -v pg_ctlcluster >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi

# No systemd here: the Debian init script starts every cluster, creating one when there is none.
if [ -z "$(pg_lsclusters -h)" ]; then
  pg_createcluster "$(ls /usr/lib/postgresql | sort -V | tail -n 1)" main
fi
service postgresql start >/dev/null
for _ in $(seq 1 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done

as_postgres() { su postgres -c "PGOPTIONS='-c client_min_messages=warning' psql -v ON_ERROR_STOP=1 -q $*"; }

as_postgres "-d postgres" <<SQL
DO \$\$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = '$USER_NAME') THEN
    CREATE ROLE $USER_NAME LOGIN PASSWORD '$USER_PASSWORD';
  END IF;
END \$\$;
SQL
if [ -z "$(su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname = '$DB'\"")" ]; then
  su postgres -c "createdb -O $USER_NAME $DB"
fi

PGOPTIONS="-c client_min_messages=warning" PGPASSWORD=$USER_PASSWORD psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U $USER_NAME -d $DB <<'SQL'
DROP VIEW IF EXISTS customer_totals;
DROP TABLE IF EXISTS orders;
DROP TABLE IF EXISTS customers;
CREATE TABLE customers (
  id integer PRIMARY KEY,
  name varchar(40) NOT NULL,
  city text,
  active boolean NOT NULL
);
CREATE TABLE orders (
  id bigint PRIMARY KEY,
  customer_id integer NOT NULL REFERENCES customers(id),
  amount numeric(10,2) NOT NULL,
  ordered_at timestamp NOT NULL,
  note text
);
INSERT INTO customers VALUES
  (1, 'Ada', 'London', true),
  (2, 'Grace', 'New York', true),
  (3, 'Linus', 'Helsinki', false);
INSERT INTO orders VALUES
  (10, 1, 12.50, '2024-01-05 09:30:00', 'first'),
  (11, 1, 99.99, '2024-02-10 14:00:00', NULL),
  (12, 2, 5.25, '2024-03-15 08:15:00', 'small'),
  (13, 3, 250.00, '2024-04-20 17:45:00', 'large');
CREATE VIEW customer_totals AS
  SELECT c.name, count(o.id) AS orders, sum(o.amount) AS total
  FROM customers c LEFT JOIN orders o ON o.customer_id = c.id
  GROUP BY c.name;
SQL

cat <<OUT
PostgreSQL stand-in ready. Connection parameters:
  connectionString=jdbc:postgresql://127.0.0.1:5432/$DB?warehouse=demo
  Database=$DB
  user=$USER_NAME
  password=$USER_PASSWORD
OUT
