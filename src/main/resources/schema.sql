-- dati della fattura elettronica delle fatture di vendita (FEUtils.getTabXml("vendita"))
create table if not exists fe_xml_vendita (
    id_fattura int not null primary key,
    fe_upload_filename varchar(255) null,
    fe_inviata_ts datetime null,
    fe_provider_invio varchar(50) null,
    fe_stato varchar(50) null
);
