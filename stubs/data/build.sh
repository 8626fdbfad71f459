#!/bin/bash
# Turns the sample data beside this script into a Cassandra data directory: bgzips and indexes each
# tabix source with the layout named in sources.tsv, copies the plain files (Uniprot, the gene
# tables and transcript FASTA for the ANNOVAR stand-in, the pileup files) and creates
# AnnotationSources.db from the shipped schema with one row per source and file.
# Usage: stubs/data/build.sh OUTDIR
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:?usage: build.sh OUTDIR}
mkdir -p "$out"
rm -f "$out/AnnotationSources.db"
# sources.tsv: sourceid, name, url, meta, date, processedpath, tabix options (empty: plain file)
while IFS=$'\t' read -r id name url meta date path opts; do
  [[ $id == \#* ]] && continue
  src=${path%.gz}
  # CADD keeps one file per alternative base, A.<name> to T.<name>
  for f in "$src" A."$src" C."$src" G."$src" T."$src"; do
    [ -f "$here/$f" ] || continue
    if [ -n "$opts" ]; then
      bgzip -c "$here/$f" > "$out/$f.gz"
      tabix -f $opts "$out/$f.gz"
    else
      cp "$here/$f" "$out/$f"
    fi
  done
done < "$here/sources.tsv"
cp "$here"/*.txt "$here"/*.fa "$out"/
sqlite3 "$out/AnnotationSources.db" < "$here/../../src/main/resources/AnnotationSources.sql"
awk -F'\t' -v OFS='\t' '!/^#/ && !seen[$1]++ {print $1, $2, $3, $4}' "$here/sources.tsv" > "$out/sources.rows"
awk -F'\t' -v OFS='\t' '!/^#/ {print $1, $5, $6}' "$here/sources.tsv" > "$out/files.rows"
sqlite3 -cmd ".mode tabs" "$out/AnnotationSources.db" ".import $out/sources.rows sources" ".import $out/files.rows files"
rm "$out/sources.rows" "$out/files.rows"
