package gestioneFatture;

public class main {

    // utente che ha effettuato l'accesso al programma, null se nessuno
    public static Utente utente = null;

    public static class Utente {

        String nome_utente;

        public Utente(String nome_utente) {
            this.nome_utente = nome_utente;
        }

        public String getNomeUtente() {
            return nome_utente;
        }
    }
}
