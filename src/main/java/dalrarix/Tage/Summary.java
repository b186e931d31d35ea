package dalrarix.Tage;

class Summary {

      Integer days, years, links, favorites, total; String message;

    Summary(){

        days=0; years=0; links=0; favorites=0; total=0; message=" ";

    }

}
