-- Table of the database producer data store (DatabaseDataLoader): one row
-- per data group (registration or portlet), holding its one data item.
-- Destroying a group deletes the rows of the groups under it.
create table wwptl_wsrp_handle_data$ (
  handle        varchar(200) primary key,
  parent_handle varchar(200) references wwptl_wsrp_handle_data$ (handle) on delete cascade,
  handle_type   integer,
  data_class    varchar(400),
  long_value    blob
);
