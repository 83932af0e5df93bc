/*
 * Mutable fare record that holds a central id, a description, Banderazo, two cycle costs,
 * SegundoPorCiclo, MetrosPorDistancia, TarifaMinima, FactorNocturno and an active flag. The full
 * constructor takes the money values as boxed Double, while the no-argument constructor zeroes
 * every number, sets an empty description and leaves the record inactive. Three int fields are
 * read back as double, so their setters and getters use different types.
 */
package com.teltafen.taxiamigogl.model;

public class Tarifa {
    private int Id;
    private int IdCentral;
    private String Descripcion;
    private double Banderazo;
    private double CostoCiclo;
    private double CostoCicloTiempo;
    /**
     * These three fields are ints, so their getters widen them to double without any fractional
     * part.
     */
    private int SegundoPorCiclo;
    private int MetrosPorDistancia;
    private double TarifaMinima;
    private int FactorNocturno;
    private boolean Activo;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getIdCentral() {
        return IdCentral;
    }

    public void setIdCentral(int idCentral) {
        IdCentral = idCentral;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String descripcion) {
        Descripcion = descripcion;
    }

    public double getBanderazo() {
        return Banderazo;
    }

    public void setBanderazo(double banderazo) {
        Banderazo = banderazo;
    }

    public double getCostoCiclo() {
        return CostoCiclo;
    }

    public void setCostoCiclo(double costoCiclo) {
        CostoCiclo = costoCiclo;
    }

    public double getCostoCicloTiempo() {
        return CostoCicloTiempo;
    }

    public void setCostoCicloTiempo(double costoCicloTiempo) {
        CostoCicloTiempo = costoCicloTiempo;
    }

    /**
     * The field is an int but is returned widened, so a stored 30 reads back as 30.0. Because the
     * setter still takes an int, the value can only ever be whole.
     */
    public double getSegundoPorCiclo() {
        return SegundoPorCiclo;
    }

    public void setSegundoPorCiclo(int segundoPorCiclo) {
        SegundoPorCiclo = segundoPorCiclo;
    }

    /**
     * The same int-to-double widening applies as in getSegundoPorCiclo: a stored 200 reads back as
     * 200.0.
     */
    public double getMetrosPorDistancia() {
        return MetrosPorDistancia;
    }

    public void setMetrosPorDistancia(int metrosPorDistancia) {
        MetrosPorDistancia = metrosPorDistancia;
    }

    public double getTarifaMinima() {
        return TarifaMinima;
    }

    public void setTarifaMinima(double tarifaMinima) {
        TarifaMinima = tarifaMinima;
    }

    /**
     * The int factor is returned widened, so a stored 2 reads as 2.0; a fractional factor can
     * never be stored or returned.
     */
    public double getFactorNocturno() {
        return FactorNocturno;
    }

    public void setFactorNocturno(int factorNocturno) {
        FactorNocturno = factorNocturno;
    }

    public boolean getActivo() {
        return Activo;
    }

    public void setActivo(boolean activo) {
        Activo = activo;
    }

    /**
     * banderazo, costoCiclo, costoCicloTiempo and tarifaMinima are boxed Double and are
     * auto-unboxed when assigned to the double fields, so passing null for any of them throws
     * NullPointerException.
     */
    public Tarifa(int id, int idCentral, String descripcion, Double banderazo, Double costoCiclo, Double costoCicloTiempo, int segundoPorCiclo, int metrosPorDistancia, Double tarifaMinima, int factorNocturno, boolean activo) {
        Id = id;
        IdCentral = idCentral;
        Descripcion = descripcion;
        Banderazo = banderazo;
        CostoCiclo = costoCiclo;
        CostoCicloTiempo = costoCicloTiempo;
        SegundoPorCiclo = segundoPorCiclo;
        MetrosPorDistancia = metrosPorDistancia;
        TarifaMinima = tarifaMinima;
        FactorNocturno = factorNocturno;
        Activo = activo;
    }

    /**
     * Sets Descripcion to an empty string rather than null, so getDescripcion is non-null for a
     * default Tarifa.
     */
    public Tarifa()
    {
        Id = 0;
        IdCentral = 0;
        Descripcion = "";
        Banderazo = 0.0;
        CostoCiclo = 0.0;
        CostoCicloTiempo = 0.0;
        SegundoPorCiclo = 0;
        MetrosPorDistancia = 0;
        TarifaMinima = 0.0;
        FactorNocturno = 0;
        Activo = false;
    }
}
