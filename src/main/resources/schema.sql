-- dati della fattura elettronica delle fatture di vendita (FEUtils.getTabXml("vendita"))
create table if not exists fe_xml_vendita (
    id_fattura int not null primary key,
    fe_upload_filename varchar(255) null,
    fe_inviata_ts datetime null,
    fe_provider_invio varchar(50) null,
    fe_stato varchar(50) null
);

-- notifiche dello SDI per fattura, salvate da Sdi.salvaNotifica
create table if not exists fe_notifiche (
    tipo varchar(50) not null,
    id_fattura int not null,
    ts_notifica varchar(50) null,
    rif_fattura varchar(50) null,
    file_xml_nome_notifica varchar(255) null,
    file_xml_notifica mediumtext null,
    stato_provider varchar(50) null,
    numero_notifica varchar(50) null,
    esito varchar(255) null,
    provider varchar(50) null,
    utente_invoicex varchar(100) null,
    utente_so varchar(100) null,
    unique key (tipo, id_fattura, file_xml_nome_notifica)
);
